/*
 * Thrown with a fixed message when the authenticator applet is missing.
 */
package com.server.auditor.ssh.client.yubikey.error;

public class AppletMissingException extends YubikeyException{
    public AppletMissingException() {
        super("Yubico Authenticator applet missing!");
    }
}
