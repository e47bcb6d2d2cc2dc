/*
 * Holds the host fields shared by all host payloads, without group or config references, and
 * defines their Parcel layout. Subclasses call one of its constructors first and then append their
 * own fields in writeToParcel. The base order of address, OS name, label, icon, interaction date
 * and backspace type must therefore stay fixed. The icon passes through NetworkUtils.normalize
 * both when built from values and when read from a parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.SensitiveData;
import com.server.auditor.ssh.client.utils.NetworkUtils;

public abstract class HostWithoutForeign implements Parcelable {
    /**
     * The value constructor assigns only these two strings, chosen by the legacy flag.
     */
    private static final String DEFAULT_BACKSPACE = "default";
    public static final String LEGACY_BACKSPACE = "legacy";

    @Expose
    @SerializedName("address")
    @SensitiveData
    public String mAddress;

    @Expose
    @SerializedName("os_name")
    public String mOsName;

    @Expose
    @SerializedName("label")
    @SensitiveData
    public String mLabel;

    @SerializedName("icon")
    public String mIcon;

    @Expose
    @SerializedName("interaction_date")
    private String mInteractionDate;

    @Expose
    @SerializedName("backspace")
    private String mBackspaceType;

    public HostWithoutForeign(String address, String label, String osName, String icon, String interactionDate, Boolean isLegacyBackspace) {
        mAddress = address;
        mOsName = osName;
        mLabel = label;
        mIcon = NetworkUtils.normalize(icon);
        mInteractionDate = interactionDate;
        // A true flag gives "legacy" and a false one gives "default".
        if (isLegacyBackspace) {
            mBackspaceType = LEGACY_BACKSPACE;
        } else {
            mBackspaceType = DEFAULT_BACKSPACE;
        }
    }

    /**
     * Leaves every field null. Subclass no-argument constructors, such as the password model's,
     * reach this one implicitly.
     */
    public HostWithoutForeign() {
    }

    public HostWithoutForeign(Parcel parcel) {
        mAddress = parcel.readString();
        mOsName = parcel.readString();
        mLabel = parcel.readString();
        mIcon = NetworkUtils.normalize(parcel.readString());
        mInteractionDate = parcel.readString();
        mBackspaceType = parcel.readString();
    }

    public String getAddress() {
        return mAddress;
    }

    public String getBackspaceType() {
        return mBackspaceType;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getOsName() {
        return mOsName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses rely on this order; the Parcel constructor reads the same six strings in the
        // same sequence.
        dest.writeString(mAddress);
        dest.writeString(mOsName);
        dest.writeString(mLabel);
        dest.writeString(mIcon);
        dest.writeString(mInteractionDate);
        dest.writeString(mBackspaceType);
    }
}
