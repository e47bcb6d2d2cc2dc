/*
 * Reads a server error body whose authy_token entry is a list of messages, and answers whether a
 * token error was reported and whether it is the required-field one. Subclasses add more fields to
 * the same body while inheriting these checks.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AuthyTokenErrorModel implements Parcelable {
    /**
     * Matched as a substring of each message, so extra text around it still counts.
     */
    private static final String AUTHY_CODE_REQUIRED = "This field is required.";

    @SerializedName("authy_token")
    private String[] mAuthyErrors;

    protected AuthyTokenErrorModel(Parcel in) {
        mAuthyErrors = in.createStringArray();
    }

    public AuthyTokenErrorModel() {
    }

    public static final Creator<AuthyTokenErrorModel> CREATOR = new Creator<AuthyTokenErrorModel>() {
        @Override
        public AuthyTokenErrorModel createFromParcel(Parcel in) {
            return new AuthyTokenErrorModel(in);
        }

        @Override
        public AuthyTokenErrorModel[] newArray(int size) {
            return new AuthyTokenErrorModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Expects isAuthyCode() to be true first: a null array throws NullPointerException and an
     * empty one throws ArrayIndexOutOfBoundsException.
     */
    public String getAuthyError() {
        return mAuthyErrors[0];
    }

    public String[] getAuthyTokenErrorDetails() {
        return mAuthyErrors;
    }

    /**
     * Scans every message and returns true on the first one containing the required text; for
     * example ["This field is required."] gives true, ["Invalid token."] gives false, and a
     * missing or empty array gives false.
     */
    public boolean isAuthiCodeRequired() {
        if (mAuthyErrors != null && mAuthyErrors.length > 0) {
            for (String error : mAuthyErrors) {
                if (error.contains(AUTHY_CODE_REQUIRED)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True whenever the server sent at least one token message, whatever its text.
     */
    public boolean isAuthyCode() {
        return mAuthyErrors != null && mAuthyErrors.length > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(mAuthyErrors);
    }
}
