/*
 * Converts an identity row between a Cursor, the model and ContentValues. It decrypts the password
 * on read and encrypts it on write with one shared cipher. convertToIdentity then turns the row
 * into the app's Identity, fetching the linked key row through AppComponent's adapter.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.SecretStringCipher;
import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.utils.NetworkUtils;

/**
 * A stored identity (title, user name, password, optional key). The password is kept encrypted
 * in the table and plain in the model.
 */
public class IdentityDBModel extends SyncBaseModel {

    /**
     * One static cipher instance is shared by every model, for both reading and writing.
     */
    private static final Cryptor sCryptor = new SecretStringCipher();

    private String mTitle;
    private String mUsername;
    private String mPassword;
    private Long mSshKeyId;
    private boolean mVisible;

    public IdentityDBModel(String username, String password, String title, boolean visible) {
        mTitle = title;
        mUsername = username;
        mPassword = password;
        mVisible = visible;
    }

    public IdentityDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mUsername = getString(cursor, "username");
        // The stored column is first decoded by NetworkUtils and then decrypted, so the field
        // holds the plain password for the object's lifetime.
        mPassword = sCryptor.decrypt(NetworkUtils.decode(getString(cursor, "password")));
        mSshKeyId = getLong(cursor, "ssh_key_id");
        // A null is_visible column and a false one both read as not visible.
        mVisible = Boolean.TRUE.equals(getBoolean(cursor, "is_visible"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("username", mUsername);
        // The plain password is encrypted each time values are built, so the field itself never
        // holds cipher text.
        values.put("password", sCryptor.encrypt(mPassword));
        values.put("ssh_key_id", mSshKeyId);
        values.put("is_visible", mVisible);
        return values;
    }

    /** The app model, with the key row loaded when the identity has one. */
    public Identity convertToIdentity() {
        SshKeyDBModel sshKey = null;
        if (mSshKeyId != null) {
            // The key row is looked up by local id. The Identity gets null when no key is linked.
            sshKey = AppComponent.getInstance().getSshKeyDBAdapter().getItemByLocalId(mSshKeyId);
        }
        return new Identity(mTitle, mUsername, mPassword, sshKey, mIdInDatabase, mVisible);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public Long getSshKeyId() {
        return mSshKeyId;
    }

    public void setSshKeyId(long sshKeyId) {
        mSshKeyId = sshKeyId;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
