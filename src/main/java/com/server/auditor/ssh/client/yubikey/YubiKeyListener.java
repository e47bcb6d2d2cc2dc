package com.server.auditor.ssh.client.yubikey;

import com.server.auditor.ssh.client.yubikey.apdu.OathSession;

import java.io.IOException;

/**
 * Receives YubiKey sessions ready to read codes from: over NFC (NeoSession) or USB
 * (OathSession), and the case of a password-protected key whose password is not stored.
 */
public interface YubiKeyListener {

    void onYubiKeyNeo(NeoSession session) throws IOException;

    void onYubiKeyNeo(OathSession session) throws IOException;

    /**
     * deviceId identifies the key; retryable is true when a stored password was wrong.
     */
    void onPasswordMissing(KeyManager keyManager, byte[] deviceId, boolean retryable);
}
