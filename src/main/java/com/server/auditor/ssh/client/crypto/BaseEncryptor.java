package com.server.auditor.ssh.client.crypto;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.valmenex.terminal.logging.errors.Logger;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.api.Cryptor;

import javax.crypto.SecretKey;

public abstract class BaseEncryptor implements Cryptor {

    protected final org.b.a.b_2 cipher = new org.b.a.b_2();

    /**
     * Decrypts data to a String.
     *
     * @param encryptedArray Array of encrypted data
     * @return Clear text, or null if decryption fails
     */
    protected String decryptToString(byte[] encryptedArray, SecretKey encryptionKey, SecretKey hmacKey) throws NullPointerException {
        org.apache.commons.d.g_2.a(encryptionKey, "Secret Key is null");
        try {
            byte[] decryptedArray = cipher.a(encryptedArray, encryptionKey, hmacKey);
            return new String(decryptedArray);
        } catch (Exception e) {
            Logger.getInstance().getSink().logException(e, "Decrypt String");
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    protected final org.b.a.h_2 createIv(SecretKey secretKey, String iv) {
        return new org.b.a.h_2(secretKey, Base64.decode(iv, Base64.NO_WRAP));
    }

    public byte[] encrypt(String plainText, SecretKey encryptionKey, SecretKey hmacKey) {
        org.apache.commons.d.g_2.a(encryptionKey, "Secret Key is null");
        org.apache.commons.d.g_2.a(hmacKey, "Secret HmacKey is null");
        byte[] plainBytes = plainText.getBytes();
        try {
            return encryptBytes(plainBytes, encryptionKey, hmacKey);
        } catch (org.b.a.e_2 e) {
            Logger.getInstance().getSink().logException(e);
            e.printStackTrace();
            throw new NullPointerException(e.getMessage());
        }
    }

    /**
     * Encrypting data
     *
     * @param plainBytes Clear text bytes
     * @return Encrypted data
     */
     protected byte[] encryptBytes(byte[] plainBytes, SecretKey encryptionKey, SecretKey hmacKey) throws org.b.a.e_2 {
        try {
            return cipher.a(
                    plainBytes,
                    createIv(encryptionKey, AppSettings.getInstance().getEncryptionSalt()),
                    createIv(hmacKey, AppSettings.getInstance().getHmacSalt())
            );
        } catch (org.b.a.e_2 e) {
            throw new org.b.a.e_2("Failed to generate ciphertext.", e);
        }
    }

}
