package com.server.auditor.ssh.client.keymanager.export;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Exports an SSH key: the key pair to files, the public key by e-mail, or the public key into a
 * host's authorized_keys (through SshKeyExpActivity, which runs KeyExportExecCommand).
 */
public final class KeyExporter {

    private static final String EXTRA_KEY = "ssh_key_extra";
    private static final String EXTRA_KEY_ID = "idOfKeyOfDataBase";
    private static final String KEY_EXPORT_ACTIVITY = "com.server.auditor.ssh.client.keymanager.SshKeyExpActivity";

    /** Resolved on the first file export after initialize(), so a storage change is picked up. */
    private static File sExportDirectory;

    private KeyExporter() {
    }

    public static void initialize() {
        sExportDirectory = null;
    }

    public static void exportToHost(FragmentActivity activity, SshKeyDBModel key, int keyId) {
        if (activity == null || key == null) {
            return;
        }
        // Named by class name, so the exporter does not need the export screen to build.
        Intent intent = new Intent().setClassName(activity, KEY_EXPORT_ACTIVITY);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_KEY_ID, keyId);
        activity.startActivity(intent);
    }

    /**
     * Writes "label" (private key) and "label.pub" (public key) into the Downloads folder; the
     * private key file is readable by its owner only.
     */
    public static void exportToFile(FragmentActivity activity, SshKeyDBModel key) {
        if (activity == null || key == null) {
            return;
        }
        if (sExportDirectory == null) {
            sExportDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        String name = fileNameOf(key);
        try {
            if (!sExportDirectory.isDirectory() && !sExportDirectory.mkdirs()) {
                throw new IOException("Cannot create " + sExportDirectory);
            }
            File written = null;
            if (key.getPrivateKey() != null && !key.getPrivateKey().isEmpty()) {
                written = new File(sExportDirectory, name);
                write(written, key.getPrivateKey());
                written.setReadable(false, false);
                written.setReadable(true, true);
            }
            if (key.getPublicKey() != null && !key.getPublicKey().isEmpty()) {
                File publicFile = new File(sExportDirectory, name + ".pub");
                write(publicFile, key.getPublicKey());
                if (written == null) {
                    written = publicFile;
                }
            }
            if (written == null) {
                Toast.makeText(activity, "The key is empty", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(activity, "Exported to " + written.getParent(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(activity, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Only the public key goes into the message. */
    public static void exportViaEmail(FragmentActivity activity, SshKeyDBModel key) {
        if (activity == null || key == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "SSH public key " + fileNameOf(key));
        intent.putExtra(Intent.EXTRA_TEXT, key.getPublicKey() == null ? "" : key.getPublicKey());
        activity.startActivity(Intent.createChooser(intent, "Send public key"));
    }

    private static String fileNameOf(SshKeyDBModel key) {
        String label = key.getLabel();
        if (label == null || label.trim().isEmpty()) {
            return "id_key";
        }
        return label.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static void write(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
