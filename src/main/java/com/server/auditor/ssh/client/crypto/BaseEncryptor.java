/*
 * Base for Cryptor implementations that use JNCryptor AES-256, with one cipher instance shared by
 * subclasses. Encryption pairs each key with a Base64 salt from AppSettings to form a PasswordKey,
 * and JNCryptor produces ciphertext authenticated with the HMAC key. Decryption hands the raw keys
 * back to JNCryptor and returns null on any failure.
 */
package com.server.auditor.ssh.client.crypto;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.valmenex.terminal.util.logging.Logger;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.api.Cryptor;

import javax.crypto.SecretKey;

public abstract class BaseEncryptor implements Cryptor {

    protected final org.cryptonode.jncryptor.AES256JNCryptor cipher = new org.cryptonode.jncryptor.AES256JNCryptor();

    /**
     * Decrypts data to a String.
     *
     * @param encryptedArray Array of encrypted data
     * @return Clear text, or null if decryption fails
     */
    protected String decryptToString(byte[] encryptedArray, SecretKey encryptionKey, SecretKey hmacKey) throws NullPointerException {
        // A null encryption key throws NullPointerException from Validate; hmacKey is not checked
        // here.
        org.apache.commons.lang3.Validate.notNull(encryptionKey, "Secret Key is null");
        try {
            byte[] decryptedArray = cipher.decryptData(encryptedArray, encryptionKey, hmacKey);
            // Bytes are decoded with the platform default charset, which matches the getBytes call
            // in encrypt.
            return new String(decryptedArray);
        } catch (Exception e) {
            Logger.getInstance().getSink().logException(e, "Decrypt String");
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    protected final org.cryptonode.jncryptor.PasswordKey createIv(SecretKey secretKey, String iv) {
        // The salt string is Base64-decoded and combined with the key into the PasswordKey that
        // JNCryptor uses.
        return org.cryptonode.jncryptor.PasswordKeyFactory.create(secretKey, Base64.decode(iv, Base64.NO_WRAP));
    }

    public byte[] encrypt(String plainText, SecretKey encryptionKey, SecretKey hmacKey) {
        org.apache.commons.lang3.Validate.notNull(encryptionKey, "Secret Key is null");
        org.apache.commons.lang3.Validate.notNull(hmacKey, "Secret HmacKey is null");
        byte[] plainBytes = plainText.getBytes();
        try {
            return encryptBytes(plainBytes, encryptionKey, hmacKey);
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            Logger.getInstance().getSink().logException(e);
            e.printStackTrace();
            // Encryption failures reach the caller as an unchecked NullPointerException carrying
            // the cryptor's message, not as a null return.
            throw new NullPointerException(e.getMessage());
        }
    }

    /**
     * Encrypting data
     *
     * @param plainBytes Clear text bytes
     * @return Encrypted data
     */
     protected byte[] encryptBytes(byte[] plainBytes, SecretKey encryptionKey, SecretKey hmacKey) throws org.cryptonode.jncryptor.CryptorException {
        try {
            // Both salts are read from AppSettings on every call, so they must be set before
            // anything is encrypted.
            return cipher.encryptData(
                    plainBytes,
                    createIv(encryptionKey, AppSettings.getInstance().getEncryptionSalt()),
                    createIv(hmacKey, AppSettings.getInstance().getHmacSalt())
            );
        } catch (org.cryptonode.jncryptor.CryptorException e) {
            throw new org.cryptonode.jncryptor.CryptorException("Failed to generate ciphertext.", e);
        }
    }

}
