/*
 * Holds the new account name and, optionally, a two-factor code. Gson writes them as a JSON body
 * through the @Expose fields, and the object can pass between Android components as a Parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the account rename: the new name, and the two-factor code when the server asked for
 * one.
 */
public class ChangeUsernameModel implements Parcelable {

    @Expose
    @SerializedName("username")
    private String mUsername;

    @Expose
    @SerializedName("authy_token")
    private String mAuthyToken;

    /**
     * Leaves mAuthyToken null, for a rename sent without a two-factor code.
     */
    public ChangeUsernameModel(String username) {
        mUsername = username;
    }

    public ChangeUsernameModel(String username, String authyToken) {
        mUsername = username;
        mAuthyToken = authyToken;
    }

    /**
     * Reads the two strings in the order writeToParcel writes them, username then code. Changing
     * one order without the other swaps the two values.
     */
    protected ChangeUsernameModel(Parcel in) {
        mUsername = in.readString();
        mAuthyToken = in.readString();
    }

    public static final Creator<ChangeUsernameModel> CREATOR = new Creator<ChangeUsernameModel>() {
        @Override
        public ChangeUsernameModel createFromParcel(Parcel in) {
            return new ChangeUsernameModel(in);
        }

        @Override
        public ChangeUsernameModel[] newArray(int size) {
            return new ChangeUsernameModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mAuthyToken);
    }
}
