/*
 * Reads an SSH private key file, and its public key file if one exists, into an SshKeyDBModel. The
 * private key is read strictly, so I/O errors propagate to the caller. It must be at most 10000
 * characters long, and it must either be recognised as a PuTTY key by the keygen wrapper or start
 * with "-----"; otherwise IllegalArgumentException is thrown. The public key is looked up at the
 * same path plus ".pub" and read leniently: a read failure yields an empty string instead of an
 * error.
 */
package com.server.auditor.ssh.client.keymanager;

import android.text.TextUtils;

import com.valmenex.termius.libtermius.wrappers.LibTermiusKeygen;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SshKeyImporter {

    /**
     * Copies the file into memory in 1024-byte chunks; the input stream is closed in finally, even
     * if a read throws.
     */
    private byte[] readFileBytes(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int bytesRead;
        byte[] buffer = new byte[1024];
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            // flushed and closed.
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
        } finally {
            inputStream.close();
        }
        return byteArrayOutputStream.toByteArray();
    }

    private String readFileAsString(File file) throws IOException {
        byte[] fileBytes = readFileBytes(file);
        // new String(byte[]) decodes with the platform default charset.
        return new String(fileBytes);
    }

    private String readFileAsStringSafe(File file) {
        byte[] fileBytes;
        try {
            fileBytes = readFileBytes(file);
            return new String(fileBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Passes a null label, so the key path becomes the label.
     */
    public SshKeyDBModel importKey(String private_key_path) throws IOException {
        return importKeyNamed(private_key_path, null);
    }

    /**
     * A null or empty label falls back to the full private key path; for example, "/sdcard/id_rsa"
     * becomes the label, and "/sdcard/id_rsa.pub" is tried as the public key.
     */
    SshKeyDBModel importKeyNamed(String private_key_path, String label) throws IOException {
        if (TextUtils.isEmpty(label)) {
            label = private_key_path;
        }
        String public_key_path = private_key_path + ".pub";
        String privateKey;
        String publicKey = "";

        File private_key_file = new File(private_key_path);
        File public_key_file = new File(public_key_path);
        privateKey = readFileAsString(private_key_file);
        // The limit counts decoded chars, not file bytes.
        final int MAXIMUM_VALID_KEY_LENGTH = 10000;
        if (privateKey.length() > MAXIMUM_VALID_KEY_LENGTH)
            throw new IllegalArgumentException("Private key is too long");
        if (!LibTermiusKeygen.checkPrivateKeyIsPuttyKey(privateKey) && !privateKey.startsWith("-----")) {
            throw new IllegalArgumentException("Invalid format for ssh private key");
        }
        // A missing public key file, or a path that is a directory, leaves publicKey as an empty
        // string.
        if (public_key_file.isFile()) {
            publicKey = readFileAsStringSafe(public_key_file);
            if (publicKey.length() > MAXIMUM_VALID_KEY_LENGTH)
                throw new IllegalArgumentException("Public key is too long");
        }
        if (TextUtils.isEmpty(publicKey)) {
            publicKey = "";
        }

        // The passphrase field is stored as an empty string.
        return new SshKeyDBModel(label, "", privateKey, publicKey);
    }
}
