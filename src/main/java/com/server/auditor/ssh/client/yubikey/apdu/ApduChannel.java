/*
 * A closeable link that sends APDU command bytes, returns the response bytes, and reports its
 * connection state.
 */
package com.server.auditor.ssh.client.yubikey.apdu;

import java.io.Closeable;

public interface ApduChannel extends Closeable{
    byte[] transceive(byte[] data);

    boolean isConnected();
}
