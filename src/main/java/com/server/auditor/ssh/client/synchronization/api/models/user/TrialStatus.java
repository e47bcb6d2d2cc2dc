/*
 * Trial state received as JSON under "is_active", "detail", "created_at", "status" and
 * "valid_until", with a setter for each field. writeToParcel emits the active flag as one byte,
 * then valid-until, created-at and status; the detail text is not part of that output.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Description:      Object needed to represent trial status.
 */

public class TrialStatus implements Parcelable {

    @Expose
    @SerializedName(value = "is_active")
    private boolean mIsActive;
    @Expose
    @SerializedName(value = "detail")
    private String mDetail;
    @Expose
    @SerializedName(value = "created_at")
    private String mCreatedAt;
    @Expose
    @SerializedName(value = "status")
    private String mStatus;
    @SerializedName(value = "valid_until")
    private String mValidUntil = null;

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean isActive) {
        mIsActive = isActive;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getValidUntil() {
        return mValidUntil;
    }

    public void setValidUntil(String validUntil) {
        mValidUntil = validUntil;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // True is stored as byte 1 and false as 0, so a reader must read a byte first and compare
        // it with zero.
        dest.writeByte(mIsActive ? (byte) 1 : (byte) 0);
        dest.writeString(mValidUntil);
        dest.writeString(mCreatedAt);
        dest.writeString(mStatus);
    }
}
