/*
 * Derives AES keys from a password with PBKDF2 and hands them out either to a listener or
 * synchronously. Each derivation runs in a KeyDerivationTask that takes the password and a Base64
 * salt as parameters. The result goes through onPostExecute to whichever listener is set at that
 * moment, so setListener must come before the async calls. decodeKey turns a stored hex string
 * back into a key without any derivation.
 */
package com.server.auditor.ssh.client.crypto;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.valmenex.terminal.util.logging.Logger;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.api.KeyDerivationListener;

import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyManager {

    /**
     * One listener is shared by every task, and the last one set receives all results.
     */
    private KeyDerivationListener listener;

    /**
     * Derive the key. Pretty slow operation, depending on iterations
     *
     * @param masterPassword The master password
     * @return The derived SecretKey
     */
    private SecretKey deriveKey(String masterPassword, String salt) {

        // Returns null on any failure, including a salt that is not valid Base64.
        SecretKey key = null;
        try {
            key = pbkdf2Key(
                    masterPassword.toCharArray(),
                    Base64.decode(salt, Base64.DEFAULT)
            );
        } catch (Exception e) {
            Logger.getInstance().getSink().logException(e, "initEncryption");
            e.printStackTrace();
        }

        return key;
    }

    /**
     * PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit output, which gives a 32-byte AES key.
     */
    SecretKey pbkdf2Key(char[] password, final byte[] salt) throws Exception {
        try {
            SecretKeyFactory factory = SecretKeyFactory
                    .getInstance("PBKDF2WithHmacSHA1");
            SecretKey pbkdf2Key = factory.generateSecret(
                    new PBEKeySpec(
                            password,
                            salt,
                            10000,
                            256));
            byte[] key = pbkdf2Key.getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // Fall back to a bundled PBKDF2 implementation
            org.bouncycastle.crypto.PBEParametersGenerator fgen = new org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator();
            fgen.init(org.bouncycastle.crypto.PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, 10000);
            byte[] key = ((org.bouncycastle.crypto.params.KeyParameter) fgen.generateDerivedParameters(256)).getKey();

            return new SecretKeySpec(key, "AES");
        }
    }

    public void setListener(KeyDerivationListener listener) {
        this.listener = listener;
    }

    public void initKeyAsync(String password) {
        // The local salt is held as bytes, so it is Base64-encoded here to fit the String
        // parameters and decoded again in deriveKey.
        new KeyDerivationTask().execute(password, Base64.encodeToString(AppSettings.getInstance().getLocalSalt(), Base64.DEFAULT));
    }

    /**
     * Blocks the calling thread until derivation finishes, and the listener is still notified
     * afterwards through onPostExecute. Returns null on interruption or failure.
     */
    public SecretKey getKeySync(String password) {
        KeyDerivationTask keyDerivationTask = new KeyDerivationTask();
        SecretKey key = null;
        try {
            key = keyDerivationTask
                    .execute(password, Base64.encodeToString(AppSettings.getInstance().getLocalSalt(), Base64.DEFAULT))
                    .get();
        } catch (InterruptedException e) {
            Logger.getInstance().getSink().logException(e);
            e.printStackTrace();
        } catch (ExecutionException e) {
            Logger.getInstance().getSink().logException(e);
            e.printStackTrace();
        }

        return key;
    }

    public void saveEncryptionKeyAsync(String password) {
        // The encryption and HMAC salts are passed as stored, so they must already be Base64; the
        // derived key goes only to the listener.
        new KeyDerivationTask().execute(password, AppSettings.getInstance().getEncryptionSalt());
    }

    public void saveHmacKeyAsync(String password) {
        new KeyDerivationTask().execute(password, AppSettings.getInstance().getHmacSalt());
    }

    public SecretKey decodeKey(String key) {
        // Returns null for null or empty input and for a hex string that fails to parse.
        if (TextUtils.isEmpty(key)) return null;


        SecretKeySpec keySpec = null;
        try {
            byte[] keyBytes = CryptoUtils.hexToBytes(key, false);
            keySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keySpec;
    }

    private final class KeyDerivationTask extends AsyncTask<String, Void, SecretKey> {

        @Override
        protected SecretKey doInBackground(String... params) {
            return deriveKey(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(SecretKey secretKey) {
            // A null key is forwarded to the listener when derivation failed.
            if (listener != null)
                listener.onKeyDerived(secretKey);
            super.onPostExecute(secretKey);
        }
    }
}
