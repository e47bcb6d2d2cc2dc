package com.valmenex.termius.libtermius;

/**
 * Java handle to the native key store that agent forwarding serves to remote hosts. One store is
 * shared by all shell channels whose SshClient.IAgentOptions return it.
 */
public final class SshAgentStorage {

    /**
     * Pointer to the native storage object.
     */
    private long mObj = 0;

    /**
     * init allocates the native store and keeps the observer, which hears of changes to it.
     * dispose frees it.
     */
    public SshAgentStorage(SshAgentStorageObserver observer) {
        init(observer);
    }

    private native void init(SshAgentStorageObserver observer);

    /**
     * Adds a key pair. privateKey is PEM or OpenSSH text, decrypted with passphrase when it is
     * encrypted; passphrase may be null. Adding a key that is already stored keeps one copy.
     */
    public native void addKey(String publicKey, String privateKey, String passphrase);

    /**
     * Free everything. Later calls do nothing.
     */
    public native void dispose();
}
