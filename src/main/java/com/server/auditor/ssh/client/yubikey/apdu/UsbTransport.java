/*
 * Speaks CCID over the two bulk endpoints of a USB interface. The factory finds and claims a smart
 * card class interface, and the constructor powers the card on. Each transceive wraps an APDU in
 * an XfrBlock message and returns the data of the reader's answer. IO errors go out wrapped in
 * ChannelException for OathSession. close marks the transport closed, then releases the interface
 * and the connection.
 */
package com.server.auditor.ssh.client.yubikey.apdu;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * APDU channel to a USB security key through its smart card (CCID) interface.
 */
public class UsbTransport implements ApduChannel {

    private static final int TIMEOUT_MS = 5000;
    private static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;
    private static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;
    private static final int HEADER_LENGTH = 10;
    /** bmCommandStatus 2 in the status byte: the reader asks for more time. */
    private static final int STATUS_TIME_EXTENSION = 0x80;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint bulkIn;
    private final UsbEndpoint bulkOut;
    /**
     * This sequence number goes into each command; it grows per message and wraps as a byte after
     * 256 messages.
     */
    private byte sequence;
    /**
     * Volatile, so isConnected sees a close made on another thread.
     */
    private volatile boolean closed;

    private UsbTransport(UsbDeviceConnection connection, UsbInterface usbInterface,
                         UsbEndpoint bulkIn, UsbEndpoint bulkOut) throws IOException {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        // The card is powered on before any APDU is sent. A failure here reaches the factory,
        // which then releases the interface and closes the connection.
        exchange(PC_TO_RDR_ICC_POWER_ON, new byte[0]);
    }

    @Override
    public byte[] transceive(byte[] data) {
        try {
            return exchange(PC_TO_RDR_XFR_BLOCK, data);
        } catch (IOException e) {
            throw new OathSession.ChannelException(e);
        }
    }

    @Override
    public boolean isConnected() {
        return !closed;
    }

    @Override
    public void close() {
        closed = true;
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    /**
     * One CCID command and its data block answer, waiting out time extensions.
     */
    private byte[] exchange(byte messageType, byte[] data) throws IOException {
        byte[] command = new byte[HEADER_LENGTH + data.length];
        command[0] = messageType;
        // dwLength is little-endian in bytes 1 to 4, and bytes 5 and 7 to 9 stay zero. A 300-byte
        // APDU gives 2C 01 00 00.
        command[1] = (byte) data.length;
        command[2] = (byte) (data.length >> 8);
        command[3] = (byte) (data.length >> 16);
        command[4] = (byte) (data.length >> 24);
        command[6] = sequence++;
        System.arraycopy(data, 0, command, HEADER_LENGTH, data.length);
        // A short write counts as a failure.
        if (connection.bulkTransfer(bulkOut, command, command.length, TIMEOUT_MS) != command.length) {
            throw new IOException("USB write failed");
        }

        // A single bulk read returns at most one packet, so the answer is read packet by packet
        // into this buffer.
        byte[] buffer = new byte[bulkIn.getMaxPacketSize()];
        while (true) {
            int read = connection.bulkTransfer(bulkIn, buffer, buffer.length, TIMEOUT_MS);
            if (read < HEADER_LENGTH) {
                throw new IOException("USB read failed");
            }
            if (buffer[0] != RDR_TO_PC_DATA_BLOCK) {
                throw new IOException("Unexpected CCID message " + buffer[0]);
            }
            // Bits 6 and 7 of bStatus hold the command status. The waiting value makes the loop
            // read another message. Any other nonzero value is an error, whose code is bError in
            // byte 8.
            if ((buffer[7] & 0xc0) == STATUS_TIME_EXTENSION) {
                continue;
            }
            if ((buffer[7] & 0xc0) != 0) {
                throw new IOException("CCID command failed, error " + (buffer[8] & 0xff));
            }
            int length = (buffer[1] & 0xff) | ((buffer[2] & 0xff) << 8)
                    | ((buffer[3] & 0xff) << 16) | ((buffer[4] & 0xff) << 24);
            byte[] response = new byte[length];
            // The first packet holds the header and the start of the data. With 64-byte packets
            // and 300 data bytes, 54 are copied here and the rest in later reads of up to 64.
            int copied = Math.min(length, read - HEADER_LENGTH);
            System.arraycopy(buffer, HEADER_LENGTH, response, 0, copied);
            while (copied < length) {
                int more = connection.bulkTransfer(bulkIn, buffer, buffer.length, TIMEOUT_MS);
                if (more <= 0) {
                    throw new IOException("USB read failed");
                }
                int chunk = Math.min(more, length - copied);
                System.arraycopy(buffer, 0, response, copied, chunk);
                copied += chunk;
            }
            return response;
        }
    }

    public static class UsbTransportFactory {

        private UsbTransportFactory() {
        }

        /**
         * Opens the device's smart card interface; the app must hold USB permission for it.
         */
        public static UsbTransport create(UsbManager manager, UsbDevice device) throws IOException {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                // Only smart card class interfaces are tried, and the first one with both bulk
                // directions is used. If an interface has several bulk endpoints of one direction,
                // the last one found is kept.
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) {
                    continue;
                }
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
                if (in == null || out == null) {
                    continue;
                }
                UsbDeviceConnection connection = manager.openDevice(device);
                if (connection == null) {
                    throw new IOException("Cannot open the USB device");
                }
                // The claim is forced, detaching any kernel driver bound to the interface.
                if (!connection.claimInterface(usbInterface, true)) {
                    connection.close();
                    throw new IOException("Cannot claim the smart card interface");
                }
                try {
                    return new UsbTransport(connection, usbInterface, in, out);
                } catch (IOException e) {
                    // Undoes the claim and the open, so a failed power-on leaves the device free
                    // before the error is rethrown.
                    connection.releaseInterface(usbInterface);
                    connection.close();
                    throw e;
                }
            }
            throw new IOException("The device has no smart card interface");
        }
    }
}
