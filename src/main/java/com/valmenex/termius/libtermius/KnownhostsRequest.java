package com.valmenex.termius.libtermius;

/**
 * A pending host key decision, passed to SshClient.ISshOptions.onKnownhostsRequest during key
 * exchange. For a MATCH (check result 0) the native client goes on without waiting. For any other
 * result it waits until resolve or cancel is called, from any thread.
 */
public final class KnownhostsRequest {

    /**
     * Pointer to the native request object.
     */
    private long mObj = 0;

    private final String mPublicKey;
    private final String mFingerprint;
    private final String mKeyType;
    private final int mCheckResult;

    /**
     * Created by the native side. publicKey is the server key as "keytype base64", the form the
     * known-hosts entries use after their "[host]:port" prefix, or null when it could not be
     * read. checkResult is 0 MATCH, 1 MISMATCH, 2 NOTFOUND or 3 FAILURE.
     */
    public KnownhostsRequest(long obj, String publicKey, String fingerprint, String keyType, int checkResult) {
        mObj = obj;
        mPublicKey = publicKey;
        mFingerprint = fingerprint;
        mKeyType = keyType;
        mCheckResult = checkResult;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getFingerprint() {
        return mFingerprint;
    }

    public String getKeyType() {
        return mKeyType;
    }

    public int getCheckResult() {
        return mCheckResult;
    }

    /**
     * Accepts the host key, and the key exchange goes on.
     */
    public native void resolve();

    /**
     * Rejects the host key. The connection is aborted and reported through onError.
     */
    public native void cancel();
}
