/*
 * Holds the result of an authentication call: Gson fills the API key from the "credentials" entry,
 * while the username comes from a constructor or setUsername. Only the username crosses a Parcel,
 * so a copy rebuilt through CREATOR has a null API key.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

public class AuthResponseModel implements Parcelable {

    @Expose
    @SerializedName(value = "credentials")
    private ApiKey mApiKey;

    /**
     * Has no JSON annotation; it is filled only through the constructors and setUsername.
     */
    private String mUsername;

    public static final Creator<AuthResponseModel> CREATOR = new Creator<AuthResponseModel>() {
        @Override
        public AuthResponseModel createFromParcel(Parcel in) {
            return new AuthResponseModel(in);
        }

        @Override
        public AuthResponseModel[] newArray(int size) {
            return new AuthResponseModel[size];
        }
    };

    public AuthResponseModel(String username) {
        this.mUsername = username;
    }

    /**
     * Reads the single string that writeToParcel writes.
     */
    public AuthResponseModel(Parcel in) {
        mUsername = in.readString();
    }

    public String getUsername() {
        return mUsername;
    }

    public ApiKey getApiKey() {
        return mApiKey;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
    }
}
