package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;

import java.util.UUID;

/**
 * Describes this device to the sync server: the Build values and an install id kept in the
 * preferences.
 */
public class MobileDeviceHelper {

    private static final String KEY_DEVICE_TOKEN = "sa_device_token";
    private static final String MOBILE_TYPE = "android";

    public MobileDeviceHelper() {
    }

    /** A random id made on first use and kept for the life of the install. */
    public String getToken() {
        SharedPreferences preferences = AppComponent.getInstance().getPreferences();
        synchronized (MobileDeviceHelper.class) {
            String token = preferences.getString(KEY_DEVICE_TOKEN, null);
            if (TextUtils.isEmpty(token)) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_DEVICE_TOKEN, token).commit();
            }
            return token;
        }
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getType() {
        return MOBILE_TYPE;
    }

    public String getName() {
        return AppSettings.getInstance().getDeviceName();
    }

    public String getSubName() {
        return Build.BOARD;
    }

    public String getAppVersion() {
        return AppComponent.getInstance().getAppVersion();
    }
}
