/*
 * Builds the device payload sent under "device" for a migration request, filling it from app
 * settings, Build.BOARD and MobileDeviceHelper. Only the push token is written to a Parcel. The
 * Parcel constructor reads the push token back and then rebuilds the device model from the current
 * device, so the push token must be read before the model is built.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;

public class MigrationDeviceModel implements Parcelable {

    public static final String BUNDLE_KEY = "com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel";

    @Expose
    @SerializedName(value = "device")
    private DeviceModel mDeviceModel;

    /**
     * Has no JSON annotation, so it reaches the request only through the device model that a
     * constructor builds.
     */
    private String mPushToken;

    public String getPushToken() {
        return mPushToken;
    }

    /**
     * Changes only this field; the device model is already built and keeps the push token it had
     * at construction.
     */
    public void setPushToken(String token) {
        mPushToken = token;
    }

    public MigrationDeviceModel() {
        MobileDeviceHelper deviceHelper = new MobileDeviceHelper();
        // mPushToken has not been assigned yet in this constructor, so getPushToken() passes null
        // as the device push token.
        mDeviceModel = new DeviceModel(
                AppSettings.getInstance().getDeviceName(),
                Build.BOARD,
                deviceHelper.getToken(),
                getPushToken(),
                deviceHelper.getType(),
                deviceHelper.getOsVersion(),
                deviceHelper.getAppVersion(),
                "true");
    }


    protected MigrationDeviceModel(Parcel in) {
        mPushToken = in.readString();
        MobileDeviceHelper deviceHelper = new MobileDeviceHelper();
        mDeviceModel = new DeviceModel(
                AppSettings.getInstance().getDeviceName(),
                Build.BOARD,
                deviceHelper.getToken(),
                getPushToken(),
                deviceHelper.getType(),
                deviceHelper.getOsVersion(),
                deviceHelper.getAppVersion(),
                "true");

    }

    public static final Creator<MigrationDeviceModel> CREATOR = new Creator<MigrationDeviceModel>() {
        @Override
        public MigrationDeviceModel createFromParcel(Parcel in) {
            return new MigrationDeviceModel(in);
        }

        @Override
        public MigrationDeviceModel[] newArray(int size) {
            return new MigrationDeviceModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPushToken);
    }
}
