/*
 * Extends the host fields of HostWithoutForeign with nullable group, SSH config and Telnet config
 * ids, which Gson exposes under the server's reference keys. As a Parcelable it writes the base
 * class's fields first and then its own three. The Parcel constructor reads them back in that same
 * sequence, so the two must change together.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Host payload with its group and config references, as read from the "host_api" view.
 */
public class HostWithForeign extends HostWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("group")
    private Long mGroupId;

    @Expose
    @SerializedName("ssh_config")
    private Long mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private Long mTelnetConfigId;

    /**
     * The ids come in as ssh config, telnet config, then group, which differs from the order of
     * the fields. Since all three are Long, a swapped argument still compiles and links the host
     * to the wrong record.
     */
    public HostWithForeign(String address, String label, String osName, String icon,
                           Long sshConfigId, Long telnetConfigId, Long groupId,
                           String interactionDate, Boolean isLegacyBackspace) {
        super(address, label, osName, icon, interactionDate, isLegacyBackspace);
        mGroupId = groupId;
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
    }

    protected HostWithForeign(Parcel in) {
        super(in);
        // Read after the base fields, in the order writeToParcel appends them.
        mGroupId = (Long) in.readValue(Long.class.getClassLoader());
        mSshConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mTelnetConfigId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<HostWithForeign> CREATOR =
            new Parcelable.Creator<HostWithForeign>() {
        public HostWithForeign createFromParcel(Parcel in) {
            return new HostWithForeign(in);
        }

        public HostWithForeign[] newArray(int size) {
            return new HostWithForeign[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue records a type tag, so a null id survives the round trip as null, where
        // writeLong would fail on unboxing.
        dest.writeValue(mGroupId);
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
    }
}
