package com.valmenex.termius.libtermius;

/**
 * A key pair as text: the public key as one OpenSSH line ("keytype base64"), the private key as
 * PEM or OpenSSH text.
 */
public final class SshKey {

    private final String mPublicKey;
    private final String mPrivateKey;

    public SshKey(String publicKey, String privateKey) {
        mPublicKey = publicKey;
        mPrivateKey = privateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }
}
