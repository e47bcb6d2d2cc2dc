/*
 * Holds one set of login credentials with an optional title, a local id and a visibility flag. The
 * constructors funnel into the four-argument one; the copy and Parcel constructors restore all six
 * fields.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * Credentials used to log in: user name, password and optional key. A visible identity is one
 * the user saved in the keychain; an invisible one belongs to a single host config.
 */
public class Identity implements Parcelable {

    private long mId;
    private String mTitle;
    private String mUsername;
    private String mPassword;
    private SshKeyDBModel mSshKey;
    private boolean mVisible;

    public Identity() {
    }

    /**
     * Leaves the title null and the id 0, so the identity is unsaved.
     */
    public Identity(String username, String password, SshKeyDBModel sshKey, boolean visible) {
        mUsername = username;
        mPassword = password;
        mSshKey = sshKey;
        mVisible = visible;
    }

    public Identity(String title, String username, String password, SshKeyDBModel sshKey, long id,
                    boolean visible) {
        this(username, password, sshKey, visible);
        mTitle = title;
        mId = id;
    }

    /**
     * Copies field by field, so the SSH key object is shared with the original rather than
     * duplicated; changes made to that key show in both identities.
     */
    public Identity(Identity other) {
        this(other.mTitle, other.mUsername, other.mPassword, other.mSshKey, other.mId, other.mVisible);
    }

    /**
     * Fields are read in the order writeToParcel writes them; visibility travels as the int 1 or
     * 0.
     */
    protected Identity(Parcel in) {
        mId = in.readLong();
        mTitle = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mSshKey = in.readParcelable(SshKeyDBModel.class.getClassLoader());
        mVisible = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mTitle);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        // A null key is written as a null parcelable and read back as null.
        dest.writeParcelable(mSshKey, flags);
        dest.writeInt(mVisible ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Identity> CREATOR = new Creator<Identity>() {
        @Override
        public Identity createFromParcel(Parcel in) {
            return new Identity(in);
        }

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };

    /** Local id of the identity row, 0 while unsaved. */
    public long getId() {
        return mId;
    }

    public void setId(Long id) {
        // A null id is stored as 0, the unsaved value, because the field is a primitive.
        mId = id == null ? 0 : id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public SshKeyDBModel getSshKey() {
        return mSshKey;
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        mSshKey = sshKey;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
