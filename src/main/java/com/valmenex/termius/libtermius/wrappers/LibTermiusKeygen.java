package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.SshKey;
import com.valmenex.termius.libtermius.wrappers.options.KeygenOptions;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * Key helpers for the app: generation, format checks, PuTTY conversion and public key
 * derivation, over the native Keygen.
 */
public final class LibTermiusKeygen {

    private static final String PUTTY_KEY_HEADER = "PuTTY-User-Key-File-";

    private LibTermiusKeygen() {
    }

    public static SshKey generateSshKey(KeygenOptions options) {
        return Keygen.generateKey(options);
    }

    /**
     * True for the text of a PuTTY .ppk file; null gives false.
     */
    public static boolean checkPrivateKeyIsPuttyKey(String privateKey) {
        return privateKey != null && privateKey.startsWith(PUTTY_KEY_HEADER);
    }

    public static boolean checkPrivateKeyEncrypted(String privateKey) {
        return Keygen.checkPrivateKeyEncrypted(privateKey);
    }

    /**
     * True when the key can be read with this passphrase, which includes any unencrypted key.
     */
    public static boolean checkPrivateKeyEncryptedWithPassword(String privateKey, String passphrase) {
        return Keygen.checkPrivateKeyEncryptedWithPassword(privateKey, passphrase);
    }

    /**
     * Converts a PuTTY key to an OpenSSH pair. With keepEncrypted the private key stays encrypted
     * and the model keeps the passphrase; otherwise the private key is unencrypted and the model
     * has no passphrase. When the file cannot be read or decrypted, both keys of the model are
     * null.
     */
    public static SshKeyDBModel generateSshKeyFromPuttyKey(String puttyKey, String passphrase, boolean keepEncrypted) {
        SshKey sshKey = Keygen.convertPuttyKey(puttyKey, passphrase, keepEncrypted);
        String privateKey = sshKey != null ? sshKey.getPrivateKey() : null;
        String publicKey = sshKey != null ? sshKey.getPublicKey() : null;
        return new SshKeyDBModel(null, keepEncrypted ? passphrase : null, privateKey, publicKey);
    }

    /**
     * The public key of the private key as one OpenSSH line, or null when the key cannot be read.
     */
    public static String generatePublicFromPrivate(String privateKey, String passphrase) {
        return Keygen.generatePublicKey(privateKey, passphrase);
    }
}
