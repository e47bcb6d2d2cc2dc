// Stands in for the native library's key functions behind Keygen: Apache MINA SSHD reads, checks and writes the keys.
package com.valmenex.host;

import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.SshKey;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric sends Keygen's static calls here, and the key work is done in Java with Apache MINA
 * SSHD. Private-key text is parsed by load, which throws when no pair comes out, so the password
 * check and the public-key derivation take their answer from whether it succeeds.
 * checkPrivateKeyEncrypted instead answers by whether MINA asked its password provider. New and
 * PuTTY-converted pairs are both written by writePrivateKey as OpenSSH text, encrypted only for a
 * non-empty password. The conversions and the password check catch every exception and answer
 * false or null.
 */
@Implements(Keygen.class)
public class ShadowKeygen {

    /**
     * Reads the key pairs of a PEM or OpenSSH private key text; an empty or null passphrase is
     * only good for an unencrypted key.
     */
    static List<KeyPair> loadKeyPairs(String privateKey, String passphrase) throws IOException, GeneralSecurityException {
        return load(privateKey, passphrase == null || passphrase.isEmpty() ? null : FilePasswordProvider.of(passphrase));
    }

    private static List<KeyPair> load(String privateKey, FilePasswordProvider provider) throws IOException, GeneralSecurityException {
        List<KeyPair> pairs = new ArrayList<>();
        Iterable<KeyPair> loaded = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("key"),
                new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8)), provider);
        if (loaded != null) {
            for (KeyPair pair : loaded) {
                pairs.add(pair);
            }
        }
        if (pairs.isEmpty()) {
            throw new IOException("No key found");
        }
        return pairs;
    }

    @Implementation
    protected static boolean checkPrivateKeyEncrypted(String privateKey) {
        // MINA asks the password provider only for an encrypted key.
        final AtomicBoolean asked = new AtomicBoolean();
        try {
            load(privateKey, (session, resource, retry) -> {
                asked.set(true);
                return null;
            });
        } catch (Exception ignored) {
            // unreadable without a passphrase: what counts is whether one was asked for
        }
        return asked.get();
    }

    @Implementation
    protected static boolean checkPrivateKeyEncryptedWithPassword(String privateKey, String passphrase) {
        try {
            loadKeyPairs(privateKey, passphrase);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static SshKey generateKey(Keygen.IKeygenOptions options) {
        String keyType;
        int bits = options.getBits();
        switch (options.getKeyType()) {
            case 1:
                keyType = KeyPairProvider.SSH_RSA;
                bits = bits > 0 ? bits : 2048;
                break;
            case 2:
                keyType = KeyPairProvider.SSH_DSS;
                bits = bits > 0 ? bits : 1024;
                break;
            case 3:
                String curve = options.getCurve() != null ? options.getCurve() : "nistp256";
                keyType = "ecdsa-sha2-" + curve;
                bits = Integer.parseInt(curve.substring("nistp".length()));
                break;
            case 4:
                keyType = KeyPairProvider.SSH_ED25519;
                bits = 256;
                break;
            default:
                return null;
        }
        try {
            KeyPair pair = KeyUtils.generateKeyPair(keyType, bits);
            String password = options.getEncoding() == 2 ? options.getPassword() : null;
            return new SshKey(options.isIncludePublicKey() ? PublicKeyEntry.toString(pair.getPublic()) : null,
                    writePrivateKey(pair, password));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot generate a " + keyType + " key", e);
        }
    }

    @Implementation
    protected static SshKey convertPuttyKey(String puttyKey, String passphrase, boolean keepEncrypted) {
        try {
            KeyPair pair = PuttyKeys.read(puttyKey, passphrase);
            boolean encrypt = keepEncrypted && passphrase != null && !passphrase.isEmpty();
            return new SshKey(PublicKeyEntry.toString(pair.getPublic()), writePrivateKey(pair, encrypt ? passphrase : null));
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static String generatePublicKey(String privateKey, String passphrase) {
        try {
            return PublicKeyEntry.toString(loadKeyPairs(privateKey, passphrase).get(0).getPublic());
        } catch (Exception e) {
            return null;
        }
    }

    /** OpenSSH private key text, encrypted with AES-256-CTR when a password is given. */
    private static String writePrivateKey(KeyPair pair, String password) throws IOException, GeneralSecurityException {
        OpenSSHKeyEncryptionContext encryption = null;
        if (password != null && !password.isEmpty()) {
            encryption = new OpenSSHKeyEncryptionContext();
            encryption.setPassword(password);
            encryption.setCipherName("AES");
            encryption.setCipherType("256");
            encryption.setCipherMode("CTR");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, "", encryption, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
