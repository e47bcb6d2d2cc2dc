/*
 * Maps each device id to a preference entry. The entry's name is the prefix plus the id in
 * lowercase hex, and its value is the key in hex. getSecret decodes that value back to bytes, and
 * removeSecret deletes the entry.
 */
package com.server.auditor.ssh.client.yubikey;

import android.content.SharedPreferences;

/**
 * Stores the access keys of password-protected YubiKey OATH applets, per device id.
 */
public class KeyManager {

    private static final String KEY_PREFIX = "yubikey_oath_key_";

    private final SharedPreferences preferences;

    public KeyManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The stored access key of the device, or null.
     */
    public byte[] getSecret(byte[] deviceId) {
        // Device id {0x0A, 0xFF} reads the entry yubikey_oath_key_0aff; an absent entry gives
        // null.
        String hex = preferences.getString(KEY_PREFIX + toHex(deviceId), null);
        return hex == null ? null : fromHex(hex);
    }

    public void removeSecret(byte[] deviceId) {
        preferences.edit().remove(KEY_PREFIX + toHex(deviceId)).apply();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static byte[] fromHex(String hex) {
        // Two hex characters make one byte; an odd last character is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
