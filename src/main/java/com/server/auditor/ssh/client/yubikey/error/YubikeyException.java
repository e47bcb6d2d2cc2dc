/*
 * Checked base exception that carries only a message, for the YubiKey errors.
 */
package com.server.auditor.ssh.client.yubikey.error;

public class YubikeyException extends Exception {
    public YubikeyException(String msg) {
        super(msg);
    }
}
