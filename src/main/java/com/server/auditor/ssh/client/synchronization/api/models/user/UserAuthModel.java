/*
 * Login request carrying an email, a password, an optional authy token and a device description
 * under "device". Each constructor builds the DeviceModel when the object is created, from app
 * settings, Build.BOARD and MobileDeviceHelper. Only email, password, authy token and push token
 * are written to a Parcel. The Parcel constructor reads them in that order and then builds a new
 * device model, so the device data comes from the reading side at read time.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;

public class UserAuthModel implements Parcelable {

    public static final String BUNDLE_KEY = "com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel";

    @SerializedName(value = "email")
    private String mEmail;
    @SerializedName(value = "password")
    private String mPassword;
    @SerializedName(value = "authy_token")
    private String mAuthyToken;

    @Expose
    @SerializedName(value = "device")
    private DeviceModel mDeviceModel;

    /**
     * Not a JSON field; it reaches the request only when a constructor copies it into the device
     * model.
     */
    private String mPushToken;

    public static final Creator<UserAuthModel> CREATOR = new Creator<UserAuthModel>() {
        @Override
        public UserAuthModel createFromParcel(Parcel in) {
            return new UserAuthModel(in);
        }

        @Override
        public UserAuthModel[] newArray(int size) {
            return new UserAuthModel[size];
        }
    };

    public UserAuthModel(String email, String password) {
        mEmail = email;
        mPassword = password;
        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        // mPushToken is still unassigned here, so the device model is created with a null push
        // token.
        mDeviceModel = new DeviceModel(
                AppSettings.getInstance().getDeviceName(),
                Build.BOARD,
                mobileDeviceHelper.getToken(),
                getPushToken(),
                mobileDeviceHelper.getType(),
                mobileDeviceHelper.getOsVersion(),
                mobileDeviceHelper.getAppVersion(),
                "true");
    }

    public UserAuthModel(String email, String password, String token) {
        mEmail = email;
        mPassword = password;
        mAuthyToken = token;
        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        // Builds the device the same way as the two-argument constructor; the push token passed is
        // again null because nothing has set it yet.
        mDeviceModel = new DeviceModel(
                AppSettings.getInstance().getDeviceName(),
                Build.BOARD,
                mobileDeviceHelper.getToken(),
                getPushToken(),
                mobileDeviceHelper.getType(),
                mobileDeviceHelper.getOsVersion(),
                mobileDeviceHelper.getAppVersion(),
                "true");
    }

    protected UserAuthModel(Parcel in) {
        mEmail = in.readString();
        mPassword = in.readString();
        mAuthyToken = in.readString();
        // The push token is read before the device model is built, so getPushToken() below returns
        // the value from the Parcel.
        mPushToken = in.readString();
        MobileDeviceHelper mobileDeviceHelper = new MobileDeviceHelper();
        mDeviceModel = new DeviceModel(
                AppSettings.getInstance().getDeviceName(),
                Build.BOARD,
                mobileDeviceHelper.getToken(),
                getPushToken(),
                mobileDeviceHelper.getType(),
                mobileDeviceHelper.getOsVersion(),
                mobileDeviceHelper.getAppVersion(),
                "true");


    }

    public String getAuthyToken() {
        return mAuthyToken;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getEmail() {
        return mEmail;
    }

    public DeviceModel getDeviceModel() {
        return mDeviceModel;
    }

    public void setAuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Replaces the device built by the constructor. The device is not written to a Parcel, so a
     * copy made through CREATOR gets a freshly built device instead.
     */
    public void setDeviceModel(DeviceModel deviceModel) {
        mDeviceModel = deviceModel;
    }

    /**
     * Updates only this field; the device model keeps the push token it was built with unless it
     * is replaced through setDeviceModel.
     */
    public void setPushToken(String push){
        mPushToken = push;
    }

    public String getPushToken() {
        return mPushToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeString(mAuthyToken);
        dest.writeString(mPushToken);
    }
}
