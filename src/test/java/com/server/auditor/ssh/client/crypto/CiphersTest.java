/*
 * Exercises key derivation and string encryption end to end: SecretKeyManager derives a key from a
 * password and passes it through a KeyHolder listener into a shared KeyStorage, and the ciphers
 * then work with the stored keys. Derivation runs as an async task, so setUp makes it run inline,
 * and each test idles the main looper before it reads the keys. One test covers the local key, one
 * covers the account's encryption and HMAC keys together with field encryption of a snippet, and
 * one shows that re-deriving with another password, or removing the keys, makes decryption return
 * null.
 */
package com.server.auditor.ssh.client.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.keys.KeyHolder;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CiphersTest {

    /**
     * Every listener in a test writes into this one storage, so a later derivation of a key type
     * replaces the earlier key; the third test relies on that.
     */
    private final KeyStorage storage = new KeyStorage();

    @Before
    public void setUp() {
        // Each test is a fresh process: drop the singletons an earlier test's application made.
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        // Key derivation runs on the calling thread; its result is delivered by idling the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The account salts, as the server's crypto spec hands them over.
        AppSettings.getInstance()
                .setCryptoHmacSalt(Base64.encodeToString(new byte[]{8, 7, 6, 5, 4, 3, 2, 1}, Base64.NO_WRAP))
                .set(Base64.encodeToString(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, Base64.NO_WRAP));
    }

    /**
     * Queues both account-key derivations before the single idle, so both results are in storage
     * when this returns.
     */
    private void deriveAccountKeys(String password) {
        SecretKeyManager encryption = new SecretKeyManager();
        encryption.setListener(new KeyHolder(KeyStorage.KeyType2.ENCRIPTION, storage, null));
        SecretKeyManager hmac = new SecretKeyManager();
        hmac.setListener(new KeyHolder(KeyStorage.KeyType2.HMAC, storage, null));
        encryption.saveEncryptionKeyAsync(password);
        hmac.saveHmacKeyAsync(password);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localKeyFromPasswordEncryptsAndDecryptsStrings() {
        SecretKeyManager manager = new SecretKeyManager();
        manager.setListener(new KeyHolder(KeyStorage.KeyType2.LOCAL, storage, null));
        manager.initKeyAsync("1234");
        shadowOf(Looper.getMainLooper()).idle();
        // The hex of the key derived synchronously from the same password must equal what the
        // async path stored, so both paths derive the same key.
        assertEquals(CryptoUtils.keyToHex(manager.getKeySync("1234")),
                storage.getKey(KeyStorage.KeyType2.LOCAL));

        // The cipher takes no key argument; the round trip shows that it finds the local key in
        // storage on its own.
        SecretStringCipher cipher = new SecretStringCipher();
        String encrypted = cipher.encrypt("identity password");
        assertNotEquals("identity password", encrypted);
        assertEquals("identity password", cipher.decrypt(encrypted));
    }

    @Test
    public void accountKeysEncryptAnnotatedFieldsAndDecryptThem() {
        deriveAccountKeys("master password");
        assertTrue(storage.hasKeys());
        LegacyStringCipher cipher = new LegacyStringCipher();
        assertEquals("label", cipher.decrypt(cipher.encrypt("label")));

        SnippetFullData snippet = new SnippetFullData();
        snippet.label = "deploy";
        snippet.script = "make install";
        snippet.closeAfterRun = true;
        AnnotatedFieldCrypter crypter = new AnnotatedFieldCrypter(cipher);

        // Only the string fields change; the Boolean closeAfterRun comes back unchanged.
        SnippetFullData sealed = crypter.encryptFields(snippet, SnippetFullData.class);
        assertNotEquals("deploy", sealed.label);
        assertNotEquals("make install", sealed.script);
        assertEquals(Boolean.TRUE, sealed.closeAfterRun);

        SnippetFullData opened = crypter.decryptFields(sealed, SnippetFullData.class);
        assertEquals("deploy", opened.label);
        assertEquals("make install", opened.script);
    }

    @Test
    public void wrongOrMissingKeyGivesNoPlainText() {
        deriveAccountKeys("master password");
        LegacyStringCipher cipher = new LegacyStringCipher();
        AnnotatedFieldCrypter crypter = new AnnotatedFieldCrypter(cipher);
        String encrypted = cipher.encrypt("secret");
        SnippetFullData snippet = new SnippetFullData();
        snippet.label = "deploy";
        SnippetFullData sealed = crypter.encryptFields(snippet, SnippetFullData.class);

        // Re-deriving with another password replaces both keys, so text sealed under the first
        // keys no longer opens; both the cipher and the field crypter return null instead of a
        // value.
        deriveAccountKeys("another password");
        assertNull(cipher.decrypt(encrypted));
        assertNull(crypter.decryptFields(sealed, SnippetFullData.class));

        // With both keys removed, hasKeys turns false, and decryption still gives null rather than
        // throwing.
        storage.removeKey(KeyStorage.KeyType2.ENCRIPTION);
        storage.removeKey(KeyStorage.KeyType2.HMAC);
        assertFalse(storage.hasKeys());
        assertNull(cipher.decrypt(encrypted));
    }
}
