/*
 * Reads a failed registration response with username, platform and general error lists, and can
 * travel as a Parcelable. The Parcel constructor reads the three lists in the same order
 * writeToParcel writes them, so the order must stay matched.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegistrationBadRequest implements Parcelable {

    @SerializedName("username")
    private List<String> mUsernameErrors;

    @SerializedName("platform")
    private List<String> mPlatformErrors;

    @SerializedName("error")
    private List<String> mErrors;

    public RegistrationBadRequest() {
    }

    protected RegistrationBadRequest(Parcel in) {
        // createStringArrayList returns null when a null list was written, so missing lists stay
        // missing after the round trip.
        mUsernameErrors = in.createStringArrayList();
        mPlatformErrors = in.createStringArrayList();
        mErrors = in.createStringArrayList();
    }

    public static final Creator<RegistrationBadRequest> CREATOR = new Creator<RegistrationBadRequest>() {
        @Override
        public RegistrationBadRequest createFromParcel(Parcel in) {
            return new RegistrationBadRequest(in);
        }

        @Override
        public RegistrationBadRequest[] newArray(int size) {
            return new RegistrationBadRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mUsernameErrors);
        dest.writeStringList(mPlatformErrors);
        dest.writeStringList(mErrors);
    }

    /**
     * Returns null, not an empty string, when there are no username errors, so callers must check
     * for null.
     */
    public String getUsernameError() {
        if (mUsernameErrors == null || mUsernameErrors.size() == 0) {
            return null;
        } else {
            return mUsernameErrors.get(0);
        }
    }
}
