package com.server.auditor.ssh.client.crypto.callbacks;

/**
 * Events of the master password dialog.
 */
public interface MasterPasswordListener {

    /**
     * The user entered a password: its SHA-256 hex hash and the plain text.
     */
    void onPasswordSaved(String hashTag, String password);

    /**
     * The user chose to log out instead.
     */
    void onCancel();

    void onDismiss();

    /**
     * Both the encryption and the HMAC key are stored.
     */
    default void onKeysReady() {
    }
}
