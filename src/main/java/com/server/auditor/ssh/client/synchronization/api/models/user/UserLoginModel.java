/*
 * Login body whose username and password Gson writes as JSON. It also holds a push token that
 * stays out of the JSON and is read through getPushToken. All three values travel in a Parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the older login call (api/v3/login/); the push token goes in a header instead.
 */
public class UserLoginModel implements Parcelable {

    @Expose
    @SerializedName("username")
    private String mUsername;

    @Expose
    @SerializedName("password")
    private String mPassword;

    /**
     * transient keeps Gson from writing this field even though the other two are exposed. The
     * Parcel still carries it, so it survives passing between components.
     */
    private transient String mPushToken;

    public UserLoginModel(String username, String password, String pushToken) {
        mUsername = username;
        mPassword = password;
        mPushToken = pushToken;
    }

    /**
     * Reads username, password and push token in the order writeToParcel writes them. The two
     * methods must keep the same order or the values land in the wrong fields.
     */
    protected UserLoginModel(Parcel in) {
        mUsername = in.readString();
        mPassword = in.readString();
        mPushToken = in.readString();
    }

    public static final Creator<UserLoginModel> CREATOR = new Creator<UserLoginModel>() {
        @Override
        public UserLoginModel createFromParcel(Parcel in) {
            return new UserLoginModel(in);
        }

        @Override
        public UserLoginModel[] newArray(int size) {
            return new UserLoginModel[size];
        }
    };

    public String getPushToken() {
        return mPushToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeString(mPushToken);
    }
}
