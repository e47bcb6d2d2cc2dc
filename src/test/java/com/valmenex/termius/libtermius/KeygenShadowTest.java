/*
 * Checks the key helpers end to end: a generated key's public half, whether its private half is
 * encrypted, whether a passphrase opens it, and whether deriving the public key from the private
 * one gives back the same text. Input that is not a key must give null or false. The last test
 * converts three fixed key files, two encrypted with passphrase pw and one plain, and compares
 * each public key with an expected string. In these cases, converting with true gave an encrypted
 * private key and converting with false gave a plain one.
 */
package com.valmenex.termius.libtermius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeygenShadowTest {

    @Test
    public void encryptedKeyLoadsBackWithItsPassphrase() {
        SshKey key = Keygen.generateKey(new TestKeygenOptions(3, "nistp384", "pass phrase"));
        // The public key's prefix shows these options produced an ECDSA key on the nistp384 curve.
        assertTrue(key.getPublicKey().startsWith("ecdsa-sha2-nistp384 "));
        assertTrue(Keygen.checkPrivateKeyEncrypted(key.getPrivateKey()));
        assertTrue(Keygen.checkPrivateKeyEncryptedWithPassword(key.getPrivateKey(), "pass phrase"));
        // A wrong passphrase must be rejected, so the true result above comes from the passphrase
        // and not from the check always passing.
        assertFalse(Keygen.checkPrivateKeyEncryptedWithPassword(key.getPrivateKey(), "wrong"));
        // The private key is opened with its passphrase, and the derived public key must match the
        // generated one character for character.
        assertEquals(key.getPublicKey(), Keygen.generatePublicKey(key.getPrivateKey(), "pass phrase"));
    }

    @Test
    public void plainKeyNeedsNoPassphrase() {
        SshKey key = Keygen.generateKey(new TestKeygenOptions(1, null, null));
        assertTrue(key.getPublicKey().startsWith("ssh-rsa "));
        assertFalse(Keygen.checkPrivateKeyEncrypted(key.getPrivateKey()));
        // For an unencrypted key, any passphrase counts as a match, so this check returns true.
        assertTrue(Keygen.checkPrivateKeyEncryptedWithPassword(key.getPrivateKey(), "anything"));
        assertEquals(key.getPublicKey(), Keygen.generatePublicKey(key.getPrivateKey(), null));
    }

    @Test
    public void unreadableKeyGivesNull() {
        // Text that is not a key gives a null public key and a false check rather than an
        // exception.
        assertNull(Keygen.generatePublicKey("not a key", null));
        assertFalse(Keygen.checkPrivateKeyEncryptedWithPassword("not a key", null));
    }

    /** puttygen 0.78: an RSA key in format 3 (Argon2id), passphrase "pw". */
    private static final String PPK3_RSA =
            "PuTTY-User-Key-File-3: ssh-rsa\n"
            + "Encryption: aes256-cbc\n"
            + "Comment: test\n"
            + "Public-Lines: 4\n"
            + "AAAAB3NzaC1yc2EAAAADAQABAAAAgQDp4CZo+0BaD2G/FSWN2uMzM+SxNpoFSYCQ\n"
            + "YOslvGzAKVLq0Sh21XarfqffU+mionZ3rX3s4IifBHwtcHSqdGGpEBcDbg+mmdbl\n"
            + "SgXSyIl4CTCrS8rnIF3/DkuM4hfqGy8rAMKlf1Wk9s/s/HSEeXdzjVG9zoHqBZ+a\n"
            + "Qmjh642Pcw==\n"
            + "Key-Derivation: Argon2id\n"
            + "Argon2-Memory: 8192\n"
            + "Argon2-Passes: 13\n"
            + "Argon2-Parallelism: 1\n"
            + "Argon2-Salt: 990b8af46ee2258f463272c606f0a33e\n"
            + "Private-Lines: 8\n"
            + "1Mx8FbmZvoYY907PObBkifGhhon3Rf8oOiOREOGp6g3rfgmImiwdizqJ9eLQLMdZ\n"
            + "/8yyFvPgObuzHjelHAPSym+0DmCEEOGadAf9p+TD/+/ZsH3TvAvQ8mBxaI3UOqlP\n"
            + "iGAXNhfIa/oARxnBJ1xBx7vzFfoSprk+KFJexApu9ZG5LIbZspHvp+2EoDbHYtxb\n"
            + "exCOPaUi2l57Yp9KS8T//QFtD3pQp4LttmrQpv+/ElBGIZ2rS+z9YDbOVfOUTaZM\n"
            + "fIJPtR9hWEe8SrHtMTv/ndTV816cnpluFaGrjNvXVqLzW7SzT47WaYYZNTgjFHqT\n"
            + "1qYWrbR5NPi7aE9I21xnNBI0jr9BfoetO6haZzk8PEQxeIpUyHa1DkQ+xUNI+pda\n"
            + "kCUF2mCYzyyqcp4HVtYlGCUybHUwoEMbOfEAvlEBKLn8qGZEu/OiB9kwz9FAfUa+\n"
            + "QmsccjD401myy9KGX76tjA==\n"
            + "Private-MAC: 17f5acd83c4d27823a1a9e19687546bc85c91731ac8f9a07340e9ad0796691e5\n";
    /**
     * The expected public key is the algorithm name, a space, and the Public-Lines joined without
     * their newlines.
     */
    private static final String PPK3_RSA_PUBLIC = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAAAgQDp4CZo+0BaD2G/FSWN2uMzM+SxNpoFSYCQYOslvGzAKVLq0Sh21XarfqffU+mionZ3rX3s4IifBHwtcHSqdGGpEBcDbg+mmdblSgXSyIl4CTCrS8rnIF3/DkuM4hfqGy8rAMKlf1Wk9s/s/HSEeXdzjVG9zoHqBZ+aQmjh642Pcw==";

    /** puttygen 0.78: an ECDSA key in format 2, passphrase "pw". */
    private static final String PPK2_ECDSA =
            "PuTTY-User-Key-File-2: ecdsa-sha2-nistp256\n"
            + "Encryption: aes256-cbc\n"
            + "Comment: test\n"
            + "Public-Lines: 3\n"
            + "AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBO1VDi43nmyJ\n"
            + "SN8/7K7/vkqqSjeDrqjLNct1zys1zVX4nv5UOVQBRJcEJaP4ZONmK06G0HRemjfk\n"
            + "MCRMotxHONs=\n"
            + "Private-Lines: 1\n"
            + "lKfxu+SDCcY9u7QXVIyuzDvvdQxPjkM0frx9uD1WZhLfi5+hsfKcv+y2q95lRvH0\n"
            + "Private-MAC: 584d262bd91804162ea9017f7ba046a79b42eb65\n";
    /**
     * Built the same way: the algorithm name, a space, and the three public lines joined.
     */
    private static final String PPK2_ECDSA_PUBLIC = "ecdsa-sha2-nistp256 AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBO1VDi43nmyJSN8/7K7/vkqqSjeDrqjLNct1zys1zVX4nv5UOVQBRJcEJaP4ZONmK06G0HRemjfkMCRMotxHONs=";

    /** puttygen 0.78: an unencrypted ECDSA key in format 3. */
    private static final String PPK3_PLAIN =
            "PuTTY-User-Key-File-3: ecdsa-sha2-nistp256\n"
            + "Encryption: none\n"
            + "Comment: test\n"
            + "Public-Lines: 3\n"
            + "AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBGlZzEcSWwzM\n"
            + "KnZTh4RreUmD/MLARiN1bLlpsodR5BEr6XwsqBGygUZ/uqp1Dc3yIWNxASCiq0ZZ\n"
            + "oXdzjVxJn7I=\n"
            + "Private-Lines: 1\n"
            + "AAAAIQCiqo1v/QWB+CjzHYx7z7GlWB8tZsM6SvNtUGsTIIsIww==\n"
            + "Private-MAC: 8dde51d486af2a1ef4a2eeff7726d967f450794f69177fe100507e76d4cf6106\n";
    /**
     * Built the same way from the plain file's three public lines.
     */
    private static final String PPK3_PLAIN_PUBLIC = "ecdsa-sha2-nistp256 AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBGlZzEcSWwzMKnZTh4RreUmD/MLARiN1bLlpsodR5BEr6XwsqBGygUZ/uqp1Dc3yIWNxASCiq0ZZoXdzjVxJn7I=";

    @Test
    public void puttyKeysConvert() {
        // The format-3 file derives its key with Argon2id, using the memory, pass and salt fields
        // in its header. With true, the converted private key stays encrypted under the same
        // passphrase, as the next two lines check.
        SshKey rsa = Keygen.convertPuttyKey(PPK3_RSA, "pw", true);
        assertEquals(PPK3_RSA_PUBLIC, rsa.getPublicKey());
        assertTrue(Keygen.checkPrivateKeyEncryptedWithPassword(rsa.getPrivateKey(), "pw"));
        assertTrue(Keygen.checkPrivateKeyEncrypted(rsa.getPrivateKey()));

        SshKey ecdsa = Keygen.convertPuttyKey(PPK2_ECDSA, "pw", false);
        assertEquals(PPK2_ECDSA_PUBLIC, ecdsa.getPublicKey());
        // With false, the same passphrase opens the file but the resulting private key is stored
        // unencrypted.
        assertFalse(Keygen.checkPrivateKeyEncrypted(ecdsa.getPrivateKey()));

        // The plain file needs no passphrase, so null is passed.
        assertEquals(PPK3_PLAIN_PUBLIC, Keygen.convertPuttyKey(PPK3_PLAIN, null, false).getPublicKey());
        // A wrong passphrase makes the conversion return null rather than throw.
        assertNull(Keygen.convertPuttyKey(PPK2_ECDSA, "wrong", false));
    }
}
