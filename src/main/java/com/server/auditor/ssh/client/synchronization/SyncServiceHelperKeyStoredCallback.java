/*
 * KeyStoredCallback that, once a key is stored, calls SyncServiceHelper.generateKeysAndNotify with
 * the storage, key name and downstream callback captured at construction, passing the caller's own
 * callback on to that helper.
 */
package com.server.auditor.ssh.client.synchronization;

import com.server.auditor.ssh.client.crypto.KeyStorage;
import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;

public final class SyncServiceHelperKeyStoredCallback implements KeyStoredCallback {
    private final KeyStorage keyStorage;
    private final String keyName;
    private final KeyStoredCallback callback;

    public SyncServiceHelperKeyStoredCallback(KeyStorage keyStorage, String keyName, KeyStoredCallback callback) {
        this.keyStorage = keyStorage;
        this.keyName = keyName;
        this.callback = callback;
    }

    @Override
    public final void onKeyStored() {
        SyncServiceHelper.generateKeysAndNotify(keyStorage, keyName, callback);
    }
}
