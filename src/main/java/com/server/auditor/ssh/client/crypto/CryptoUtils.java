/*
 * Converts between bytes, keys and hex text, hashes passwords with SHA-256, and runs a one-time
 * rewrite of stored keys from the "old way" hex encoding to the "new way". The old way goes
 * through BigInteger, so its text and bytes have no fixed width. The new way maps each byte to
 * exactly two uppercase hex digits. migrateToNewAlgorithm decodes each stored key the old way,
 * re-encodes it the new way, and then sets a preference flag so that later calls return at once.
 */
package com.server.auditor.ssh.client.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.server.auditor.ssh.client.utils.NetworkUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

import timber.log.Timber;

public class CryptoUtils {

    private  static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Hashes the string's bytes in the platform default charset and formats each digest byte with
     * %02x, giving 64 lowercase hex characters, or "" if SHA-256 is unavailable.
     */
    public static String sha256Hex(String password){
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(password.getBytes());
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();

            for (byte aHash : hash) {
                hexString.append(String.format("%02x", aHash));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException exc) {
            exc.printStackTrace();
            return "";
        }
    }

    //Hex and keys conversion

    public static String keyToHex(SecretKey sKey) {
        if(sKey == null) {
            return null;
        }
        return bytesToHex(sKey.getEncoded(), false);
    }

    /**
     * With oldWay the bytes are read as one signed big-endian number, so leading zero bytes vanish
     * and a first byte of 0x80 or more gives a minus sign. The new way keeps the width: 0xAB gives
     * v=171, 171>>>4=10 -> 'A', 171&0x0F=11 -> 'B'.
     */
    public static String bytesToHex(byte[] data, boolean oldWay){
        if (oldWay) {
            Timber.v("convertByteArrayToHex by old way");
            return new java.math.BigInteger(data).toString(16);
        }

        Timber.v("convertByteArrayToHex by new way");
        char[] hexChars = new char[data.length * 2];
        for ( int j = 0; j < data.length; j++ ) {
            int v = data[j] & 0xFF;
            hexChars[j * 2]     = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String( hexChars );
    }

    public static void migrateToNewAlgorithm(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is written only after all three keys are handled, so if anything throws midway
        // the whole migration runs again on the next call.
        if (sharedPreferences.getBoolean("use_new_algorithm", false)) {
            Timber.v("Already migrated");
            return;
        }
        NetworkUtils.migrateSharedPreferences(sharedPreferences);

        Timber.v("Start migration");
        KeyStorage keyStorage = new KeyStorage();
        String key = keyStorage.getKey(KeyStorage.KeyType2.LOCAL);
        if (!TextUtils.isEmpty(key)) {
            migrateKey(KeyStorage.KeyType2.LOCAL, key, keyStorage);
        }

        String hmacKey = keyStorage.getKey(KeyStorage.KeyType2.HMAC);
        if (!TextUtils.isEmpty(hmacKey)) {
            migrateKey(KeyStorage.KeyType2.HMAC, hmacKey, keyStorage);
        }

        String encriptionKey = keyStorage.getKey(KeyStorage.KeyType2.ENCRIPTION);
        if (!TextUtils.isEmpty(encriptionKey)) {
            migrateKey(KeyStorage.KeyType2.ENCRIPTION, encriptionKey, keyStorage);
        }

        Timber.v("Migration secret key finished");
        sharedPreferences.edit().putBoolean("use_new_algorithm", true).apply();
    }

    /**
     * A key whose old-way decoding is not exactly 32 bytes is removed. BigInteger drops a leading
     * zero byte, giving 31 bytes, or adds a sign byte when the top bit is set, giving 33.
     */
    private static void migrateKey(KeyStorage.KeyType2 keyType, String keyAndIv, KeyStorage keyStorage) {
        Timber.v("Migration of %s", keyType.toString());
        byte[] byteKey = hexToBytes(keyAndIv, true);
        if(byteKey.length != 32) {
            //The old key cannot be restored, so it is removed
            Timber.v("Migration of failed. Removed key");
            keyStorage.removeKey(keyType);
        } else {
            keyStorage.saveKey(keyType, bytesToHex(byteKey, false));
        }
    }

    /**
     * The new way reads two characters per byte, so the input needs an even length; with an odd
     * length, charAt(i+1) throws on the last pair. For example, "0A" gives (0<<4)+10 = 10.
     */
    public static byte[] hexToBytes(String hexString, boolean oldWay) {
        if (oldWay) {
            Timber.v("convertHexToByteArray by old way");
            return new BigInteger(hexString, 16).toByteArray();
        }

        Timber.v("convertHexToByteArray by new way");
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }
}
