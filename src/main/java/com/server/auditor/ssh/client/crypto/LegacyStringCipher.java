/*
 * A Cryptor that turns strings into Base64 ciphertext and back, using the encryption and HMAC
 * secret keys held by AppSettings with the byte-level routines inherited from BaseEncryptor.
 * decrypt wraps decryptUnsafe and turns a NullPointerException into a null result. encrypt goes
 * through encryptWithDiagnostics.
 */
package com.server.auditor.ssh.client.crypto;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.api.Cryptor;

public class LegacyStringCipher extends BaseEncryptor implements Cryptor {

    protected String decryptUnsafe(String base64value) throws NullPointerException {
        // Null or empty input comes back unchanged, without touching the keys.
        if(TextUtils.isEmpty(base64value)) return base64value;
        final AppSettings appSettings = AppSettings.getInstance();
        byte[] decodedData = Base64.decode(base64value, Base64.DEFAULT);
        return decryptToString(decodedData,appSettings.getEncryptionSecretKey(),appSettings.getHmacSecretKey());
    }

    @Override
    public String encrypt(String input) {
        return encryptWithDiagnostics(input);
    }

    @Override
    public String decrypt(String base64Text) {
        try {
            return decryptUnsafe(base64Text);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected String encryptWithDiagnostics(String textToEncrypt) {
        final AppSettings appSettings = AppSettings.getInstance();
        // When either key is missing, it logs the username, whether each key is set, the app
        // version, device model and OS release, then still goes on to encrypt with the keys as
        // they are.
        if(appSettings.getHmacSecretKey() == null || appSettings.getEncryptionSecretKey() == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Username: ").append(appSettings.getUser().getUsername()).append(", ");
            sb.append("Secret Key is ").append(appSettings.getEncryptionSecretKey() == null ? "empty, " : "not empty, ");
            sb.append("HMac Secret Key is ").append(appSettings.getHmacSecretKey() == null ? "empty, " : "not empty, ");
            sb.append("App Version is ").append(AppComponent.getInstance().getAppVersion()).append(", ");
            sb.append("Android Device is ").append(Build.MODEL).append(", ");
            sb.append("Android OS is ").append("Android ").append(Build.VERSION.RELEASE);
            Log.e("LegacyStringCipher", sb.toString());
        }
        byte[] encryptedText = encrypt(textToEncrypt,appSettings.getEncryptionSecretKey(),appSettings.getHmacSecretKey());
        // Base64.DEFAULT inserts line breaks, so the result can span several lines; decryptUnsafe
        // decodes with the same flag.
        return Base64.encodeToString(encryptedText,Base64.DEFAULT);
    }
}
