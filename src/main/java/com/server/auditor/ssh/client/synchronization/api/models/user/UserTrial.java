/*
 * Holds the email, two password fields and a sync-email flag for a trial sign-up, serialized to
 * JSON by Gson under the server's field names. The constructor fills all four values, and the
 * setters let a form change them before sending.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserTrial implements Parcelable {

    @Expose
    @SerializedName("email")
    private String mUsername;

    /**
     * The two password fields are sent side by side under password1 and password2; nothing here
     * compares them.
     */
    @Expose
    @SerializedName("password1")
    private String mPassword1;

    @Expose
    @SerializedName("password2")
    private String mPassword2;

    @Expose
    @SerializedName("send_sync_email")
    private boolean mSendSyncEmail;

    /**
     * Parameter names shadow the fields, so each assignment needs the explicit this.
     */
    public UserTrial(String mUsername, String mPassword1, String mPassword2, boolean mSendSyncEmail) {
        this.mUsername = mUsername;
        this.mPassword1 = mPassword1;
        this.mPassword2 = mPassword2;
        this.mSendSyncEmail = mSendSyncEmail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPassword1() {
        return mPassword1;
    }

    public String getPassword2() {
        return mPassword2;
    }

    public String getUsername() {
        return mUsername;
    }

    public boolean isSendSyncEmail() {
        return mSendSyncEmail;
    }

    public void setPassword1(String password1) {
        this.mPassword1 = password1;
    }

    public void setPassword2(String password2) {
        this.mPassword2 = password2;
    }

    public void setSendSyncEmail(boolean sendSyncEmail) {
        this.mSendSyncEmail = sendSyncEmail;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mPassword1);
        dest.writeString(mPassword2);
        // writeValue boxes the boolean into a Boolean and writes a type tag first, so any reader
        // must use readValue rather than readByte to stay in step.
        dest.writeValue(mSendSyncEmail);
    }
}
