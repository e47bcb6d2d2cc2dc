// Stands in for the native library's PuTTY key reader: PuTTY .ppk files (versions 2 and 3) with RSA, DSA and ECDSA keys.
package com.valmenex.host;

import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.BufferUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class PuttyKeys {

    private static final String HEADER = "PuTTY-User-Key-File-";

    private PuttyKeys() {
    }

    /** Reads a .ppk text; a wrong passphrase fails the MAC check. */
    static KeyPair read(String text, String passphrase) throws IOException, GeneralSecurityException {
        Map<String, String> fields = new HashMap<>();
        int version = 0;
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line;
        while ((line = reader.readLine()) != null) {
            int colon = line.indexOf(": ");
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon);
            String value = line.substring(colon + 2);
            if (name.startsWith(HEADER)) {
                version = Integer.parseInt(name.substring(HEADER.length()));
                name = HEADER;
            } else if (name.endsWith("-Lines")) {
                StringBuilder base64 = new StringBuilder();
                for (int i = Integer.parseInt(value.trim()); i > 0; i--) {
                    base64.append(reader.readLine().trim());
                }
                value = base64.toString();
            }
            fields.put(name, value);
        }
        String type = fields.get(HEADER);
        String encryption = fields.get("Encryption");
        if ((version != 2 && version != 3) || type == null || encryption == null || !fields.containsKey("Public-Lines") || !fields.containsKey("Private-Lines")) {
            throw new IOException("Not a PuTTY key file");
        }
        byte[] publicBlob = Base64.getDecoder().decode(fields.get("Public-Lines"));
        byte[] privateBlob = Base64.getDecoder().decode(fields.get("Private-Lines"));
        byte[] password = (passphrase == null ? "" : passphrase).getBytes(StandardCharsets.UTF_8);
        boolean encrypted = !"none".equals(encryption);

        byte[] cipherKey = null;
        byte[] iv = new byte[16];
        byte[] macKey;
        if (version == 2) {
            macKey = sha1("putty-private-key-file-mac-key".getBytes(StandardCharsets.US_ASCII), password);
            if (encrypted) {
                byte[] both = concat(sha1(new byte[]{0, 0, 0, 0}, password), sha1(new byte[]{0, 0, 0, 1}, password));
                cipherKey = Arrays.copyOf(both, 32);
            }
        } else if (encrypted) {
            byte[] derived = argon2(fields, password);
            cipherKey = Arrays.copyOfRange(derived, 0, 32);
            iv = Arrays.copyOfRange(derived, 32, 48);
            macKey = Arrays.copyOfRange(derived, 48, 80);
        } else {
            macKey = new byte[1]; // HMAC pads keys with zeros: the same as the empty key of the format
        }
        if (encrypted) {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cipherKey, "AES"), new IvParameterSpec(iv));
            privateBlob = cipher.doFinal(privateBlob);
        }

        Buffer macData = new ByteArrayBuffer();
        macData.putString(type);
        macData.putString(encryption);
        macData.putString(fields.containsKey("Comment") ? fields.get("Comment") : "");
        macData.putBytes(publicBlob);
        macData.putBytes(privateBlob);
        Mac mac = Mac.getInstance(version == 2 ? "HmacSHA1" : "HmacSHA256");
        mac.init(new SecretKeySpec(macKey, mac.getAlgorithm()));
        byte[] expected = BufferUtils.decodeHex(BufferUtils.EMPTY_HEX_SEPARATOR, fields.get("Private-MAC").trim());
        if (!MessageDigest.isEqual(expected, mac.doFinal(macData.getCompactData()))) {
            throw new IOException("Wrong passphrase or damaged PuTTY key");
        }

        PublicKey publicKey = new ByteArrayBuffer(publicBlob).getRawPublicKey();
        return new KeyPair(publicKey, privateKey(publicKey, new ByteArrayBuffer(privateBlob)));
    }

    /**
     * Only RSA, DSA and EC public keys lead to a private key here, so a .ppk file holding an
     * Ed25519 key fails in this stub, although PuTTY's own format can hold such a key.
     */
    private static PrivateKey privateKey(PublicKey publicKey, Buffer blob) throws GeneralSecurityException {
        if (publicKey instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) publicKey;
            BigInteger d = blob.getMPInt();
            BigInteger p = blob.getMPInt();
            BigInteger q = blob.getMPInt();
            BigInteger iqmp = blob.getMPInt();
            return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(rsa.getModulus(), rsa.getPublicExponent(),
                    d, p, q, d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), iqmp));
        } else if (publicKey instanceof DSAPublicKey) {
            DSAParams params = ((DSAPublicKey) publicKey).getParams();
            return KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(blob.getMPInt(), params.getP(), params.getQ(), params.getG()));
        } else if (publicKey instanceof ECPublicKey) {
            return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(blob.getMPInt(), ((ECPublicKey) publicKey).getParams()));
        }
        throw new GeneralSecurityException("Unsupported PuTTY key type " + publicKey.getAlgorithm());
    }

    private static byte[] argon2(Map<String, String> fields, byte[] password) throws IOException {
        String kdf = fields.get("Key-Derivation");
        int type = "Argon2id".equals(kdf) ? Argon2Parameters.ARGON2_id
                : "Argon2i".equals(kdf) ? Argon2Parameters.ARGON2_i
                : "Argon2d".equals(kdf) ? Argon2Parameters.ARGON2_d : -1;
        if (type < 0) {
            throw new IOException("Unknown key derivation " + kdf);
        }
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(new Argon2Parameters.Builder(type)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(Integer.parseInt(fields.get("Argon2-Memory")))
                .withIterations(Integer.parseInt(fields.get("Argon2-Passes")))
                .withParallelism(Integer.parseInt(fields.get("Argon2-Parallelism")))
                .withSalt(BufferUtils.decodeHex(BufferUtils.EMPTY_HEX_SEPARATOR, fields.get("Argon2-Salt")))
                .build());
        byte[] out = new byte[80];
        generator.generateBytes(password, out);
        return out;
    }

    private static byte[] sha1(byte[] prefix, byte[] data) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(prefix);
        return digest.digest(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
