/*
 * Carries the server's "detail" message from a refused bulk upload. Gson reads it, and as a
 * Parcelable it can be passed between Android components. The parcel holds just that one string,
 * so the Parcel constructor and writeToParcel must stay in step.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error body of a refused bulk upload (HTTP 400).
 */
public class BulkBadRequest implements Parcelable {

    @Expose
    @SerializedName("detail")
    private String mDetail;

    public BulkBadRequest() {
    }

    protected BulkBadRequest(Parcel in) {
        // Reads the single string that writeToParcel wrote; a null detail round-trips as null.
        mDetail = in.readString();
    }

    public static final Creator<BulkBadRequest> CREATOR = new Creator<BulkBadRequest>() {
        @Override
        public BulkBadRequest createFromParcel(Parcel in) {
            return new BulkBadRequest(in);
        }

        @Override
        public BulkBadRequest[] newArray(int size) {
            return new BulkBadRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDetail);
    }
}
