/*
 * Describes the current device as eight JSON strings sent under names such as "name", "token" and
 * "os_version". The same eight values travel through a Parcel as one string array, and the array
 * positions, from name at index 0 to is-active at index 7, must match between writeToParcel and
 * the Parcel constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceModel implements Parcelable {

    public static final String BUNDLE_KEY = "com.server.auditor.ssh.client.synchronization.api.models.user.DeviceModel";

    @Expose
    @SerializedName(value = "name")
    private String mName;
    @Expose
    @SerializedName(value = "sub_name")
    private String mSubName;

    @Expose
    @SerializedName(value = "token")
    private String mToken;

    @Expose
    @SerializedName(value = "push_token")
    private String mPushToken;

    @Expose
    @SerializedName(value = "mobile_type")
    private String mMobileType;

    @Expose
    @SerializedName(value = "os_version")
    private String mOsVersion;

    @Expose
    @SerializedName(value = "app_version")
    private String mAppVersion;

    /**
     * Kept as a string rather than a boolean; the models in this package that build a DeviceModel
     * pass "true".
     */
    @Expose
    @SerializedName(value = "is_active")
    private String mIsActive;

    public String getPushToken() {
        return mPushToken;
    }

    public static final Creator<DeviceModel> CREATOR = new Creator<DeviceModel>() {
        @Override
        public DeviceModel createFromParcel(Parcel in) {
            return new DeviceModel(in);
        }

        @Override
        public DeviceModel[] newArray(int size) {
            return new DeviceModel[size];
        }
    };

    public DeviceModel(Parcel in) {
        // The array is sized before reading because readStringArray copies into the given array
        // and throws if its length differs from the length that was written, so this 8 must equal
        // the count written in writeToParcel.
        String[] data = new String[8];
        in.readStringArray(data);
        mName = data[0];
        mSubName = data[1];
        mToken = data[2];
        mPushToken = data[3];
        mMobileType = data[4];
        mOsVersion = data[5];
        mAppVersion = data[6];
        mIsActive = data[7];

    }

    public DeviceModel(String name, String subName, String token, String pushToken, String type, String osVersion, String appVersion, String isActive) {
        mName = name;
        mSubName = subName;
        mToken = token;
        mPushToken = pushToken;
        mMobileType = type;
        mOsVersion = osVersion;
        mAppVersion = appVersion;
        mIsActive = isActive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reordering this array without the same change in the Parcel constructor would shift
        // values into the wrong fields, for example the token into the push token.
        dest.writeStringArray(new String[]{mName, mSubName, mToken, mPushToken, mMobileType, mOsVersion, mAppVersion, mIsActive});
    }
}
