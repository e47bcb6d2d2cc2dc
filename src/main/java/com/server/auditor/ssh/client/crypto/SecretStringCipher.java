/*
 * A string cipher that passes the single key from AppSettings.getSecretKey as both the encryption
 * and the HMAC argument of the inherited routines, and produces and reads Base64 text. It
 * overrides encryptBytes to hand the inherited cipher createIv results built from each key and the
 * AppSettings salt as Base64 text.
 */
package com.server.auditor.ssh.client.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.CryptorException;

public class SecretStringCipher extends BaseEncryptor {

    @Override
    public String encrypt(String data) {
        return encryptWithKeys(data);
    }

    @Override
    protected byte[] encryptBytes(byte[] plaintext, SecretKey encKey, SecretKey hmacKey) throws CryptorException {
        try {
            // The salt is Base64-encoded without line breaks before it is passed to createIv, once
            // for each key.
            return cipher.encryptData(plaintext, createIv(encKey, Base64.encodeToString(AppSettings.getInstance().getSalt(), Base64.NO_WRAP)),
                    createIv(hmacKey, Base64.encodeToString(AppSettings.getInstance().getSalt(), Base64.NO_WRAP)));
        } catch (CryptorException se) {
            throw new CryptorException("Failed to generate ciphertext.",se);
        }
    }

    @Override
    public String decrypt(String data) {
        // decrypt uses the application context; decryptWithContext lets a caller supply its own.
        return decryptWithContext(data, TermiusApplication.getAppContext());
    }

    protected String encryptWithKeys(String data) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(data)) return data;
        final AppSettings appSettings = AppSettings.getInstance();
        byte[] encryptData = encrypt(data,appSettings.getSecretKey(TermiusApplication.getAppContext()),appSettings.getSecretKey(TermiusApplication.getAppContext()));
        return Base64.encodeToString(encryptData, Base64.DEFAULT);
    }

    protected  String decryptWithContext(String dataStr, Context context) {
        if (TextUtils.isEmpty(dataStr)) return dataStr;
        final AppSettings appSettings = AppSettings.getInstance();
        byte[] decodedData = Base64.decode(dataStr, Base64.DEFAULT);
        return decryptToString(decodedData,appSettings.getSecretKey(context),appSettings.getSecretKey(context));
    }
}
