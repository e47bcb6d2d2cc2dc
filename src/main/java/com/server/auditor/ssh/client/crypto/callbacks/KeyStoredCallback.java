package com.server.auditor.ssh.client.crypto.callbacks;

/**
 * Told each time a derived key has been written to KeyStorage.
 */
public interface KeyStoredCallback {

    void onKeyStored();
}
