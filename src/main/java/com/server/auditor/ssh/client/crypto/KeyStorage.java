/*
 * Stores the local key, the remote encryption key and the remote HMAC key as strings in the app's
 * shared preferences, under one fixed preference name per KeyType2. Writes use apply, so they are
 * saved asynchronously.
 */
package com.server.auditor.ssh.client.crypto;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppComponent;

import java.util.EnumMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class KeyStorage {

    private static final Map<KeyType2, String> keyNames;

    static {
        // Every enum value gets a name here, so no lookup in this class returns null.
        keyNames = new EnumMap<>(KeyType2.class);
        keyNames.put(KeyType2.LOCAL, "local_secret_key");
        keyNames.put(KeyType2.ENCRIPTION, "remote_secret_key");
        keyNames.put(KeyType2.HMAC, "remote_hmac_secret_key");
    }

    private void putPreference(String name, String value) {
        AppComponent
                .getInstance()
                .getPreferences()
                .edit()
                .putString(name, value)
                .apply();
    }

    /**
     * Returns "" when the key was never saved or has been removed.
     */
    public String getKey(KeyType2 type) {
        return AppComponent
                .getInstance()
                .getPreferences()
                .getString(keyNames.get(type), "");
    }

    public void saveKey(KeyType2 type, String value) {
        putPreference(keyNames.get(type), value);
    }

    public void saveSecretKey(KeyType2 type, SecretKey key) {
        // Keys are saved as hex, the format that SecretKeyManager.decodeKey reads back.
        putPreference(keyNames.get(type), CryptoUtils.keyToHex(key));
    }

    /**
     * Only the two remote keys count toward this check; the local key is ignored.
     */
    public boolean hasKeys() {
        return !TextUtils.isEmpty(getKey(KeyType2.ENCRIPTION))
                && !TextUtils.isEmpty(getKey(KeyType2.HMAC));
    }

    public void removeKey(KeyType2 type) {
        AppComponent
                .getInstance()
                .getPreferences()
                .edit()
                .remove(keyNames.get(type))
                .apply();
    }

    public enum KeyType2 {
        LOCAL,
        ENCRIPTION,
        HMAC
    }
}
