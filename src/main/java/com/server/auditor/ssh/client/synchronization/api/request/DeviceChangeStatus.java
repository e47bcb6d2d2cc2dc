package com.server.auditor.ssh.client.synchronization.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Activation state of this device on the account.
 */
public class DeviceChangeStatus {

    @Expose
    @SerializedName("is_active")
    private boolean mIsActive;

    public DeviceChangeStatus(boolean isActive) {
        mIsActive = isActive;
    }
}
