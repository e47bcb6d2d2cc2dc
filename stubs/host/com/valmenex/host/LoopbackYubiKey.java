// Stand-in for a YubiKey (a device): its OATH applet, which selects and calculates the TOTP codes of its credentials, behind a USB smart-card (CCID) reader or held to NFC; ShadowYubiKeyUsbConnection and ShadowYubiKeyIsoDep hand it the app's transfers.
package com.valmenex.host;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LoopbackYubiKey {

    private static final byte[] OATH_AID = {(byte) 0xA0, 0x00, 0x00, 0x05, 0x27, 0x21, 0x01};
    private static final int DIGITS = 6;
    private static final int PACKET_SIZE = 64;

    /** The key the app's USB connections and ISO-DEP tags talk to. */
    static LoopbackYubiKey current;

    private final String label;
    private final byte[] secret;
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private boolean selected;

    /** A key holding one TOTP credential (HMAC-SHA1, six digits). */
    public LoopbackYubiKey(String label, byte[] secret) {
        this.label = label;
        this.secret = secret.clone();
    }

    /** The credential's code for the 30-second time step, as the key calculates it. */
    public String code(long timeStep) {
        return String.format("%06d", truncate(timeStep) % 1_000_000);
    }

    /** Plugs the key into the phone's USB port, with the app's permission already granted. */
    public UsbDevice plugIn(Context context) {
        UsbInterface smartCard = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        smartCard.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{smartCard});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, 0, 0, 0,
                "Yubico", "YubiKey", "5.4", new UsbConfiguration[]{configuration}, "0",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                });
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        hold();
        return device;
    }

    /** Makes this the key that the next USB connection or ISO-DEP tag reaches. */
    public void hold() {
        current = this;
        selected = false;
        toHost.reset();
    }

    /** One CCID command from the host (bulk OUT). */
    synchronized void fromHost(byte[] command) {
        int length = (command[1] & 0xff) | (command[2] & 0xff) << 8 | (command[3] & 0xff) << 16 | (command[4] & 0xff) << 24;
        byte[] answer = command[0] == 0x62
                ? new byte[]{0x3B, (byte) 0xF8, 0x13, 0x00, 0x00, (byte) 0x81, 0x31, (byte) 0xFE}
                : apdu(Arrays.copyOfRange(command, 10, 10 + length));
        byte[] header = {(byte) 0x80, (byte) answer.length, (byte) (answer.length >> 8), 0, 0, 0, command[6], 0, 0, 0};
        toHost.write(header, 0, header.length);
        toHost.write(answer, 0, answer.length);
    }

    /** Up to the buffer's size of what the key has to send (bulk IN); -1 when it has nothing. */
    synchronized int toHost(byte[] buffer, int offset, int length) {
        byte[] pending = toHost.toByteArray();
        if (pending.length == 0) {
            return -1;
        }
        int count = Math.min(Math.min(length, PACKET_SIZE), pending.length);
        System.arraycopy(pending, 0, buffer, offset, count);
        toHost.reset();
        toHost.write(pending, count, pending.length - count);
        return count;
    }

    /** The applet's answer to one command APDU, ending in its status word. */
    synchronized byte[] apdu(byte[] command) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int dataLength = command.length > 4 ? command[4] & 0xff : 0;
        byte[] data = Arrays.copyOfRange(command, Math.min(5, command.length), Math.min(5 + dataLength, command.length));
        if (command[1] == (byte) 0xA4 && command[2] == 0x04) {
            selected = Arrays.equals(data, OATH_AID);
            if (!selected) {
                return new byte[]{0x6A, (byte) 0x82};
            }
            tag(answer, 0x79, new byte[]{5, 4, 3});
            tag(answer, 0x71, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        } else if (selected && command[1] == (byte) 0xA4 && data.length == 10 && data[0] == 0x74) {
            long timeStep = 0;
            for (int i = 2; i < 10; i++) {
                timeStep = timeStep << 8 | (data[i] & 0xff);
            }
            int value = truncate(timeStep);
            tag(answer, 0x71, label.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            tag(answer, 0x76, new byte[]{DIGITS, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
        } else {
            return new byte[]{0x6D, 0x00};
        }
        answer.write(0x90);
        answer.write(0x00);
        return answer.toByteArray();
    }

    /** RFC 4226's dynamic truncation of the HMAC-SHA1 of the time step: a 31-bit value. */
    private int truncate(long timeStep) {
        byte[] counter = new byte[8];
        for (int i = 7; i >= 0; i--, timeStep >>= 8) {
            counter[i] = (byte) timeStep;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(counter);
            int offset = hash[hash.length - 1] & 0x0f;
            return (hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16
                    | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void tag(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
