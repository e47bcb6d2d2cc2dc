/*
 * Generates a new SSH key pair off the main thread with the keygen wrapper, then stores it and
 * starts a full sync. doInBackground copies the constructor's fields and builds KeygenOptions from
 * the key type's ordinal. It applies the size either as bits or as a curve name, and it sets
 * encoding 2 with a password only when a passphrase is given. The pair is kept only when both the
 * public and the private key text are non-empty. On an exception or empty output the task cancels
 * itself, so AsyncTask runs onCancelled instead of onPostExecute.
 */
package com.server.auditor.ssh.client.keymanager;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valmenex.termius.libtermius.SshKey;
import com.valmenex.termius.libtermius.wrappers.LibTermiusKeygen;
import com.valmenex.termius.libtermius.wrappers.options.KeygenOptions;
import com.valmenex.terminal.util.logging.Logger;
import com.valmenex.terminal.transport.ssh.keys.SshKeyType;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SshKeyGenerateTask extends AsyncTask<Void, Void, Void> {
    private String label;
    private Integer keySize;
    private SshKeyType keyType;
    private String passphrase;
    private boolean encryptWithPassphrase;

    SshKeyGenerateTask(String label, String passphrase, Integer keySize,
                       SshKeyType keyType, boolean encryptWithPassphrase) {
        this.label = label;
        this.passphrase = passphrase;
        this.keySize = keySize;
        this.keyType = keyType;
        this.encryptWithPassphrase = encryptWithPassphrase;
    }

    /**
     * Maps a size in bits to a NIST curve name; for example, 384 gives "nistp384". Any other size,
     * such as 512, gives an empty string, which is then passed to setCurve.
     */
    private String curveName(int keySize) {
        switch (keySize) {
            case 256:
                return "nistp256";
            case 384:
                return "nistp384";
            case 521:
                return "nistp521";
        }
        return "";
    }

    // types 1 and 2 take a bit length, type 3 takes a named curve
    private void applyKeySize(KeygenOptions options, int keySize) {
        // Type numbers other than 1, 2 and 3 leave both bits and curve unset.
        switch (options.getKeyType()) {
            case 1:
            case 2:
                options.setBits(keySize);
                break;
            case 3:
                options.setCurve(curveName(keySize));
                break;
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected Void doInBackground(Void... voids) {
        String label = this.label;
        String passphrase = this.passphrase;
        // keySize must be non-null, because unboxing happens here, before the try block, and a
        // null throws NullPointerException instead of cancelling the task.
        int keySize = this.keySize;
        SshKeyType keyType = this.keyType;
        String keyTypeString = null;
        // For NONE, keyTypeString stays null, so the stored model has no type, and SshKeyInfo
        // later shows it as "Unknown".
        if (keyType != SshKeyType.NONE) {
            keyTypeString = keyType.name();
        }
        boolean result = false;
        SshKey sshKey = null;
        try {
            KeygenOptions options = new KeygenOptions();
            // The enum ordinal is the number handed to the keygen, so reordering the SshKeyType
            // constants changes which kind of key is produced.
            options.setKeyType(keyType.ordinal());
            options.setIncludePublicKey(true);
            applyKeySize(options, keySize);
            // With a null or empty passphrase, no encoding or password is set on the options.
            if (!TextUtils.isEmpty(passphrase)) {
                options.setEncoding(2);
                options.setPassword(passphrase);
            }
            sshKey = LibTermiusKeygen.generateSshKey(options);
            if (!TextUtils.isEmpty(sshKey.getPublicKey()) && !TextUtils.isEmpty(sshKey.getPrivateKey())) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().getSink().logException(e);
            this.cancel(true);
        }
        // result is true only when generateSshKey returned without throwing, so sshKey is non-null
        // below.
        if (result) {
            // The pattern yields a 19-character local timestamp on a 24-hour clock, with a space
            // between the date and the time.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String createdAt = formatter.format(new Date());
            // The passphrase is saved with the key only when encryptWithPassphrase is set;
            // otherwise null is stored, even if the key was generated with that passphrase.
            SshKeyDBModel sshKeyDBModel = new SshKeyDBModel(label,
                    encryptWithPassphrase ? passphrase : null,
                    sshKey.getPrivateKey(),
                    sshKey.getPublicKey(),
                    keyTypeString,
                    createdAt);
            // Posts the new model through the key API adapter, then requests a full sync.
            AppComponent.getInstance().getSshKeyApiAdapter().postItem(sshKeyDBModel);
            AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        } else {
            this.cancel(true);
        }
        return null;
    }
}
