/*
 * Connects key derivation to storage: when a derived key arrives, it is saved in KeyStorage under
 * the type fixed at construction, and then the optional callback is told.
 */
package com.server.auditor.ssh.client.crypto.keys;

import com.server.auditor.ssh.client.crypto.KeyStorage;
import com.server.auditor.ssh.client.crypto.api.KeyDerivationListener;
import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;

import javax.crypto.SecretKey;

/**
 * Stores a derived key under its type, then tells the callback.
 */
public class KeyHolder implements KeyDerivationListener {

    private final KeyStorage.KeyType2 type;
    private final KeyStorage keyStorage;
    private final KeyStoredCallback callback;

    public KeyHolder(KeyStorage.KeyType2 type, KeyStorage keyStorage, KeyStoredCallback callback) {
        this.type = type;
        this.keyStorage = keyStorage;
        this.callback = callback;
    }

    @Override
    public void onKeyDerived(SecretKey key) {
        // Saving comes before the callback, so a callback that reads KeyStorage already finds this
        // key under its type.
        keyStorage.saveSecretKey(type, key);
        if (callback != null) {
            callback.onKeyStored();
        }
    }
}
