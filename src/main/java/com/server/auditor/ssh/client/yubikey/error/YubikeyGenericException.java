/*
 * Generic YubiKey error with a null message, usable only by subclasses.
 */
package com.server.auditor.ssh.client.yubikey.error;

public class YubikeyGenericException extends YubikeyException{
    protected YubikeyGenericException() {
        super(null);
    }
}
