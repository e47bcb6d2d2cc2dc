/*
 * Moves the account-level settings between this device's default SharedPreferences and the server
 * JSON. The Context constructor reads the current local values to send. Gson fills the fields from
 * a downloaded body, and apply then writes them back. Parcelable support lets an instance travel
 * in an Intent or Bundle with its nulls kept.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The app settings kept with the account (body of api/v3/setting/mobile/): whether keys and
 * passwords sync, and the terminal colour scheme and font size.
 */
public class SASettings implements Parcelable {

    /**
     * Local preference keys; the JSON names differ and come from the SerializedName annotations.
     */
    private static final String KEY_SYNC_IDENTITIES = "use_sync_keys_and_passwords";
    private static final String KEY_COLOR_SCHEME = "color_scheme_settings";
    private static final String KEY_FONT_SIZE = "fontSize";

    /**
     * Boxed on purpose: if a downloaded body lacks synchronize_keys, the field stays null, and
     * apply then leaves the local flag alone. A primitive would default to false and switch
     * syncing off.
     */
    @Expose
    @SerializedName("synchronize_keys")
    private Boolean mSyncKeysAndPasswords;

    @Expose
    @SerializedName("color_scheme")
    private String mColorScheme;

    @Expose
    @SerializedName("font_size")
    private String mFontSize;

    /** The current values of this device. */
    public SASettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the preference was never written, so an upload always carries the
        // flag; the two strings may still be null.
        mSyncKeysAndPasswords = preferences.getBoolean(KEY_SYNC_IDENTITIES, false);
        mColorScheme = preferences.getString(KEY_COLOR_SCHEME, null);
        mFontSize = preferences.getString(KEY_FONT_SIZE, null);
    }

    protected SASettings(Parcel in) {
        // readValue pairs with writeValue so a null Boolean survives the parcel; the three reads
        // must stay in the same order as writeToParcel.
        mSyncKeysAndPasswords = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mColorScheme = in.readString();
        mFontSize = in.readString();
    }

    public static final Creator<SASettings> CREATOR = new Creator<SASettings>() {
        @Override
        public SASettings createFromParcel(Parcel in) {
            return new SASettings(in);
        }

        @Override
        public SASettings[] newArray(int size) {
            return new SASettings[size];
        }
    };

    /** Writes the values the server sent into this device's settings; missing ones stay. */
    public void apply(Context context) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (mSyncKeysAndPasswords != null) {
            editor.putBoolean(KEY_SYNC_IDENTITIES, mSyncKeysAndPasswords);
        }
        if (mColorScheme != null) {
            editor.putString(KEY_COLOR_SCHEME, mColorScheme);
        }
        if (mFontSize != null) {
            editor.putString(KEY_FONT_SIZE, mFontSize);
        }
        // apply commits in the background, but later reads of the same preferences already see the
        // new values.
        editor.apply();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mSyncKeysAndPasswords);
        dest.writeString(mColorScheme);
        dest.writeString(mFontSize);
    }
}
