/*
 * Gson writes each field under its SerializedName key when it builds the device activation body.
 * The fields are filled one by one through the setters, because the constructor takes no values.
 * With Gson's default settings, a string field that was never set stays null and is left out of
 * the JSON.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This device as the device activation call sends it.
 */
public class MobileDevice {

    @Expose
    @SerializedName("token")
    private String mToken;

    @Expose
    @SerializedName("os_version")
    private String mOsVersion;

    @Expose
    @SerializedName("mobile_type")
    private String mMobileType;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("sub_name")
    private String mSubName;

    @Expose
    @SerializedName("push_token")
    private String mPushToken;

    /**
     * Primitive, so a device never passed to setActive is sent with is_active false rather than
     * left out.
     */
    @Expose
    @SerializedName("is_active")
    private boolean mActive;

    public MobileDevice() {
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    public void setMobileType(String mobileType) {
        mMobileType = mobileType;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSubName(String subName) {
        mSubName = subName;
    }

    public void setPushToken(String pushToken) {
        mPushToken = pushToken;
    }

    public void setActive(boolean active) {
        mActive = active;
    }
}
