package com.server.auditor.ssh.client.crypto.api;

import javax.crypto.SecretKey;

/**
 * Receives the key that SecretKeyManager derived from a password (null when derivation failed).
 */
public interface KeyDerivationListener {

    void onKeyDerived(SecretKey key);
}
