package com.server.auditor.ssh.client.crypto.api;

/**
 * Encrypts a string to Base64 text and decrypts it back.
 */
public interface Cryptor {

    String encrypt(String data);

    String decrypt(String data);
}
