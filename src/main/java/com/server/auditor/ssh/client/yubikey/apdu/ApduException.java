/*
 * An IOException that keeps the raw response bytes and the 16-bit status word, split into its high
 * and low bytes. Its message shows the status word in hex.
 */
package com.server.auditor.ssh.client.yubikey.apdu;

import java.io.IOException;
import java.util.Arrays;

public final class ApduException extends IOException {
    private final byte[] data;
    private final int statusCode;
    private final byte sw1;
    private final byte sw2;

    public ApduException(byte[] data, int statusCode) {
        super(buildMessage(statusCode));

        this.data = data;
        this.statusCode = statusCode;

        // High and low byte of the status word
        sw1 = (byte) (statusCode >> 8);
        // The byte cast keeps only the low eight bits, for example 0x1234 gives sw1 0x12 and sw2
        // 0x34.
        sw2 = (byte) statusCode;
    }

    private static String buildMessage(int statusCode) {
        String format = "%04x";
        Object[] args = {statusCode};

        // "%04x" pads to at least four lowercase hex digits, so 0x90 becomes "0090".
        String statusCodeHex = String.format(format, Arrays.copyOf(args, args.length));
        return "APDU Error: " + statusCodeHex;
    }
}
