package com.valmenex.termius.libtermius;

/**
 * Key operations of the native library. Private keys are PEM or OpenSSH text; public keys are one
 * OpenSSH line ("keytype base64").
 */
public final class Keygen {

    private Keygen() {
    }

    /**
     * Whether the private key is protected by a passphrase.
     */
    public static native boolean checkPrivateKeyEncrypted(String privateKey);

    /**
     * Whether the private key can be read with this passphrase. An unencrypted key gives true
     * whatever the passphrase; an unreadable key gives false.
     */
    public static native boolean checkPrivateKeyEncryptedWithPassword(String privateKey, String passphrase);

    /**
     * Generates a key pair as the options describe. The public key is null unless
     * isIncludePublicKey() is true. Returns null when the options name no supported key.
     */
    public static native SshKey generateKey(IKeygenOptions options);

    /**
     * Reads a PuTTY .ppk file with its passphrase (null or empty for an unencrypted file) and
     * returns the pair in OpenSSH form. With keepEncrypted the private key is encrypted with the
     * same passphrase; otherwise it is written unencrypted. Returns null when the file cannot be
     * read or decrypted.
     */
    public static native SshKey convertPuttyKey(String puttyKey, String passphrase, boolean keepEncrypted);

    /**
     * Derives the public key of a private key, decrypting it with passphrase when needed. Returns
     * null when the key cannot be read.
     */
    public static native String generatePublicKey(String privateKey, String passphrase);

    /**
     * What generateKey produces.
     */
    public interface IKeygenOptions {

        /**
         * 1 RSA, 2 DSA, 3 ECDSA, 4 ED25519.
         */
        int getKeyType();

        /**
         * Key length for RSA and DSA.
         */
        int getBits();

        /**
         * Curve for ECDSA: "nistp256", "nistp384" or "nistp521".
         */
        String getCurve();

        boolean isIncludePublicKey();

        /**
         * 2 encrypts the private key with getPassword(); any other value leaves it unencrypted.
         */
        int getEncoding();

        String getPassword();
    }
}
