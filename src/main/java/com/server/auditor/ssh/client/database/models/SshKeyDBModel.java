package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.crypto.SecretStringCipher;
import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.utils.NetworkUtils;

/**
 * A stored SSH key. The private key and passphrase are kept encrypted in the table and plain in
 * the model.
 */
public class SshKeyDBModel extends SyncBaseModel implements Parcelable {

    private static final Cryptor sCryptor = new SecretStringCipher();

    private String mLabel;
    private String mPassphrase;
    private String mPrivateKey;
    private String mPublicKey;
    private String mKeyType;
    private String mDateTime;

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey) {
        mLabel = label;
        mPassphrase = passphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
        mKeyType = detectKeyType(privateKey, publicKey);
    }

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey,
                         String keyType, String dateTime) {
        this(label, passphrase, privateKey, publicKey);
        mKeyType = keyType;
        mDateTime = dateTime;
    }

    public SshKeyDBModel(Cursor cursor) {
        super(cursor);
        mLabel = getString(cursor, "label");
        mPassphrase = sCryptor.decrypt(NetworkUtils.decode(getString(cursor, "passphrase")));
        mPrivateKey = sCryptor.decrypt(NetworkUtils.decode(getString(cursor, "private_key")));
        mPublicKey = getString(cursor, "public_key");
        mKeyType = getString(cursor, "key_type");
        mDateTime = getString(cursor, "created_at");
    }

    protected SshKeyDBModel(Parcel in) {
        mIdInDatabase = in.readLong();
        mIdOnServer = in.readLong();
        mStatus = in.readInt();
        mUpdatedAt = in.readString();
        mLabel = in.readString();
        mPassphrase = in.readString();
        mPrivateKey = in.readString();
        mPublicKey = in.readString();
        mKeyType = in.readString();
        mDateTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mIdInDatabase);
        dest.writeLong(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAt);
        dest.writeString(mLabel);
        dest.writeString(mPassphrase);
        dest.writeString(mPrivateKey);
        dest.writeString(mPublicKey);
        dest.writeString(mKeyType);
        dest.writeString(mDateTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SshKeyDBModel> CREATOR = new Creator<SshKeyDBModel>() {
        @Override
        public SshKeyDBModel createFromParcel(Parcel in) {
            return new SshKeyDBModel(in);
        }

        @Override
        public SshKeyDBModel[] newArray(int size) {
            return new SshKeyDBModel[size];
        }
    };

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("label", mLabel);
        values.put("passphrase", sCryptor.encrypt(mPassphrase));
        values.put("private_key", sCryptor.encrypt(mPrivateKey));
        values.put("public_key", mPublicKey);
        values.put("key_type", mKeyType);
        values.put("created_at", mDateTime);
        return values;
    }

    /**
     * The algorithm named by the public key ("ssh-rsa AAAA…") or by the PEM header of the private
     * key ("-----BEGIN RSA PRIVATE KEY-----"); null when neither tells.
     */
    private static String detectKeyType(String privateKey, String publicKey) {
        if (publicKey != null) {
            String trimmed = publicKey.trim();
            int space = trimmed.indexOf(' ');
            if (space > 0) {
                return trimmed.substring(0, space);
            }
        }
        if (privateKey != null) {
            String[] types = {"RSA", "DSA", "EC", "OPENSSH"};
            for (String type : types) {
                if (privateKey.contains("-----BEGIN " + type + " PRIVATE KEY-----")) {
                    return type;
                }
            }
        }
        return null;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getKeyType() {
        return mKeyType;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public void setPassphrase(String passphrase) {
        mPassphrase = passphrase;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }
}
