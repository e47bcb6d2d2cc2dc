package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppSettings;

/**
 * The device API key of an account, as the login, relogin, migration and password-change calls
 * return it. Those answers also carry the base64 salts the account keys are derived with.
 */
public class ApiKey implements Parcelable {

    @Expose
    @SerializedName("username")
    private String mUsername;

    @Expose
    @SerializedName("key")
    private String mKey;

    @Expose
    @SerializedName("salt")
    private String mSalt;

    @Expose
    @SerializedName("hmac_salt")
    private String mHmacSalt;

    public ApiKey(String username, String key) {
        mUsername = username;
        mKey = key;
    }

    protected ApiKey(Parcel in) {
        mUsername = in.readString();
        mKey = in.readString();
        mSalt = in.readString();
        mHmacSalt = in.readString();
    }

    public static final Creator<ApiKey> CREATOR = new Creator<ApiKey>() {
        @Override
        public ApiKey createFromParcel(Parcel in) {
            return new ApiKey(in);
        }

        @Override
        public ApiKey[] newArray(int size) {
            return new ApiKey[size];
        }
    };

    public String getKey() {
        return mKey;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Puts the key and the account name into the editor, and the salts when the server sent them;
     * the caller commits or applies.
     */
    public SharedPreferences.Editor saveToPreferences(SharedPreferences.Editor editor) {
        editor.putString(AppSettings.KEY_API_KEY, mKey);
        editor.putString(AppSettings.KEY_USERNAME, mUsername);
        if (!TextUtils.isEmpty(mSalt) && !TextUtils.isEmpty(mHmacSalt)) {
            editor.putString(AppSettings.KEY_ENCRYPTION_SALT, mSalt);
            editor.putString(AppSettings.KEY_HMAC_SALT, mHmacSalt);
        }
        return editor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mKey);
        dest.writeString(mSalt);
        dest.writeString(mHmacSalt);
    }
}
