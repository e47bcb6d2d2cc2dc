/*
 * Drives the OATH applet through any ApduChannel. The constructor selects the applet and keeps its
 * name as the device id, plus a challenge when a password is set. If isLocked is true, unlock must
 * succeed before calculateCodes; close then closes the channel. Every command goes through send,
 * which gathers chained answers and turns status words into null or ApduException. Transport
 * errors arrive wrapped in ChannelException and are unwrapped back to IOException.
 */
package com.server.auditor.ssh.client.yubikey.apdu;

import com.server.auditor.ssh.client.yubikey.KeyManager;
import com.server.auditor.ssh.client.yubikey.error.AppletMissingException;
import com.server.auditor.ssh.client.yubikey.error.YubikeyDataException;
import com.server.auditor.ssh.client.yubikey.error.YubikeyException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The YubiKey OATH applet over an APDU channel: select, unlock with a stored access key, and
 * calculate the TOTP codes of all credentials.
 */
public class OathSession implements Closeable {

    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x05, 0x27, 0x21, 0x01};
    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte INS_VALIDATE = (byte) 0xA3;
    private static final byte INS_CALCULATE_ALL = (byte) 0xA4;
    private static final byte INS_SEND_REMAINING = (byte) 0xA5;
    private static final byte TAG_NAME = 0x71;
    private static final byte TAG_CHALLENGE = 0x74;
    private static final byte TAG_RESPONSE = 0x75;
    private static final byte TAG_TRUNCATED_RESPONSE = 0x76;
    private static final int SW_OK = 0x9000;
    private static final int SW_MORE_DATA = 0x61;
    private static final int SW_FILE_NOT_FOUND = 0x6A82;

    private final KeyManager keyManager;
    private final ApduChannel channel;
    private final byte[] deviceId;
    private final byte[] challenge;

    public OathSession(KeyManager keyManager, ApduChannel channel) throws IOException, AppletMissingException {
        this.keyManager = keyManager;
        this.channel = channel;
        // SELECT by AID with P1 0x04. A "not found" status gives null, meaning the card has no
        // such applet.
        byte[] select = send(new byte[]{0x00, INS_SELECT, 0x04, 0x00}, AID, true);
        if (select == null) {
            throw new AppletMissingException();
        }
        Map<Byte, byte[]> tags = parseTags(select);
        // KeyManager stores the access key under this device id; an empty id is used if the select
        // answer has no name tag. A challenge tag is present only when the applet has a password,
        // which isLocked reads.
        deviceId = tags.containsKey(TAG_NAME) ? tags.get(TAG_NAME) : new byte[0];
        challenge = tags.get(TAG_CHALLENGE);
    }

    /**
     * A password is set on the applet: codes need unlock() first.
     */
    public boolean isLocked() {
        return challenge != null;
    }

    /**
     * Answers the applet's challenge with the stored access key and checks the applet's answer
     * to ours. Without a stored key, or with a wrong one, YubikeyDataException carries the
     * device id.
     */
    public void unlock() throws IOException, YubikeyException {
        byte[] key = keyManager.getSecret(deviceId);
        if (key == null) {
            throw new YubikeyDataException("No access key stored", deviceId, false);
        }
        byte[] ownChallenge = new byte[8];
        // Our own random challenge lets us check that the applet knows the key too, not only that
        // it accepted our answer.
        new SecureRandom().nextBytes(ownChallenge);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeTag(data, TAG_RESPONSE, hmacSha1(key, challenge));
        writeTag(data, TAG_CHALLENGE, ownChallenge);
        byte[] answer;
        try {
            // Any non-9000 status to VALIDATE is taken as a wrong key, and the stored key is
            // deleted. A retry then finds no key and reports retryable false, unless a new key was
            // stored meanwhile.
            answer = send(new byte[]{0x00, INS_VALIDATE, 0x00, 0x00}, data.toByteArray(), false);
        } catch (ApduException e) {
            keyManager.removeSecret(deviceId);
            throw new YubikeyDataException("Wrong access key", deviceId, true);
        }
        byte[] expected = hmacSha1(key, ownChallenge);
        // The applet must answer our challenge with HMAC-SHA1 under the same key. A missing
        // response tag compares as unequal.
        if (!Arrays.equals(expected, parseTags(answer).get(TAG_RESPONSE))) {
            throw new YubikeyDataException("The key answered wrongly", deviceId, true);
        }
    }

    /**
     * Codes of all TOTP credentials for the time step; each map holds "label" and "code".
     * Credentials that need a touch or are HOTP have no code and are left out.
     */
    public List<Map<String, String>> calculateCodes(long timeStep) throws IOException {
        byte[] counter = new byte[8];
        // The time step goes big-endian into 8 bytes, so step 0x0102 becomes 00 00 00 00 00 00 01
        // 02.
        for (int i = 7; i >= 0; i--) {
            counter[i] = (byte) (timeStep & 0xff);
            timeStep >>= 8;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeTag(data, TAG_CHALLENGE, counter);
        byte[] response = send(new byte[]{0x00, INS_CALCULATE_ALL, 0x00, 0x01}, data.toByteArray(), false);

        List<Map<String, String>> codes = new ArrayList<>();
        String label = null;
        int offset = 0;
        // The answer is a flat run of tag, one-byte length and value. Each name tag sets the label
        // for the entries after it. An entry whose value runs past the end stops the loop.
        while (offset + 2 <= response.length) {
            byte tag = response[offset];
            int length = response[offset + 1] & 0xff;
            int start = offset + 2;
            if (start + length > response.length) {
                break;
            }
            if (tag == TAG_NAME) {
                label = new String(response, start, length, "UTF-8");
            } else if (tag == TAG_TRUNCATED_RESPONSE && length == 5 && label != null) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("label", label);
                entry.put("code", formatCode(Arrays.copyOfRange(response, start, start + length)));
                codes.add(entry);
            }
            offset = start + length;
        }
        return codes;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /**
     * First byte: number of digits; then the 31-bit value.
     */
    private static String formatCode(byte[] truncated) {
        int digits = truncated[0];
        // The top bit is masked, so the value is never negative. Digits 6 with bytes 12 34 56 78
        // give 305419896, and 305419896 mod 1000000 is 419896; a remainder of 1234 would be padded
        // to 001234.
        int value = ((truncated[1] & 0x7f) << 24) | ((truncated[2] & 0xff) << 16)
                | ((truncated[3] & 0xff) << 8) | (truncated[4] & 0xff);
        int modulo = 1;
        for (int i = 0; i < digits; i++) {
            modulo *= 10;
        }
        StringBuilder code = new StringBuilder(Integer.toString(value % modulo));
        while (code.length() < digits) {
            code.insert(0, '0');
        }
        return code.toString();
    }

    /**
     * Sends one command and collects chained responses. Returns null for "not found" when
     * allowed, else a status other than 9000 throws ApduException.
     */
    private byte[] send(byte[] header, byte[] data, boolean nullIfNotFound) throws IOException {
        byte[] command = new byte[header.length + 1 + data.length];
        System.arraycopy(header, 0, command, 0, header.length);
        // Lc is a single byte, so data must be at most 255 bytes.
        command[header.length] = (byte) data.length;
        System.arraycopy(data, 0, command, header.length + 1, data.length);

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] response = transceive(command);
        while (true) {
            if (response.length < 2) {
                throw new IOException("Short APDU response");
            }
            int status = ((response[response.length - 2] & 0xff) << 8) | (response[response.length - 1] & 0xff);
            result.write(response, 0, response.length - 2);
            // SW1 0x61 means more data is waiting, so the loop asks for it. The body of each part
            // is appended without its two status bytes. A status of 0x6120 continues the loop, and
            // 0x9000 returns everything gathered.
            if ((status >> 8) == SW_MORE_DATA) {
                response = transceive(new byte[]{0x00, INS_SEND_REMAINING, 0x00, 0x00});
            } else if (status == SW_OK) {
                return result.toByteArray();
            } else if (status == SW_FILE_NOT_FOUND && nullIfNotFound) {
                return null;
            } else {
                // The exception gets the body received so far and the status word.
                throw new ApduException(result.toByteArray(), status);
            }
        }
    }

    private byte[] transceive(byte[] command) throws IOException {
        try {
            return channel.transceive(command);
        } catch (ChannelException e) {
            // Turns the channel's wrapped transport error back into the IOException it carried.
            throw e.getCause();
        }
    }

    private static Map<Byte, byte[]> parseTags(byte[] data) {
        Map<Byte, byte[]> tags = new LinkedHashMap<>();
        int offset = 0;
        while (offset + 2 <= data.length) {
            int length = data[offset + 1] & 0xff;
            if (offset + 2 + length > data.length) {
                break;
            }
            // A repeated tag keeps its last value.
            tags.put(data[offset], Arrays.copyOfRange(data, offset + 2, offset + 2 + length));
            offset += 2 + length;
        }
        return tags;
    }

    private static void writeTag(ByteArrayOutputStream out, byte tag, byte[] value) {
        out.write(tag);
        // The length is written as one byte, so only its low 8 bits are kept.
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] hmacSha1(byte[] key, byte[] message) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Carries a transport failure through ApduChannel.transceive, which declares none.
     */
    public static class ChannelException extends RuntimeException {
        public ChannelException(IOException cause) {
            super(cause);
        }

        @Override
        public synchronized IOException getCause() {
            // Narrows the cause type, so transceive can rethrow it as an IOException without a
            // cast.
            return (IOException) super.getCause();
        }
    }
}
