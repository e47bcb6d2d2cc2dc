/*
 * Carries the offending data bytes and a flag saying whether the failed operation may be retried.
 * Both values are set once in the constructor and exposed read-only.
 */
package com.server.auditor.ssh.client.yubikey.error;

public class YubikeyDataException extends YubikeyException{
    private final byte[] data;
    private final boolean retryable;

    public YubikeyDataException(String msg, byte[] data, boolean retryable) {
        super(msg);
        this.data = data;
        this.retryable = retryable;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
