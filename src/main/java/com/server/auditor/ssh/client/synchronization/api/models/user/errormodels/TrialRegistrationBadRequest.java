/*
 * Reads a failed trial sign-up response whose errors sit under the email key, and can travel as a
 * Parcelable holding that one list.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrialRegistrationBadRequest implements Parcelable {

    @SerializedName("email")
    private List<String> mEmailErrors;

    public TrialRegistrationBadRequest() {
    }

    protected TrialRegistrationBadRequest(Parcel in) {
        // Only one list is written, so only one is read back.
        mEmailErrors = in.createStringArrayList();
    }

    public static final Creator<TrialRegistrationBadRequest> CREATOR = new Creator<TrialRegistrationBadRequest>() {
        @Override
        public TrialRegistrationBadRequest createFromParcel(Parcel in) {
            return new TrialRegistrationBadRequest(in);
        }

        @Override
        public TrialRegistrationBadRequest[] newArray(int size) {
            return new TrialRegistrationBadRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mEmailErrors);
    }

    /**
     * Returns the first email error, or null when the list is missing or empty.
     */
    public String getUsernameError() {
        if (mEmailErrors == null || mEmailErrors.size() == 0) {
            return null;
        } else {
            return mEmailErrors.get(0);
        }
    }
}
