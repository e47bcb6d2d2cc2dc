/*
 * Builds the host record used in bulk sync payloads, adding group, SSH config and Telnet config
 * references and an update time to the shared host fields. The value constructor takes remote ids.
 * Any id whose entity its database adapter cannot find is rewritten into a prefixed string, so
 * each reference field holds either a Long or a String. The object can also travel through an
 * Android Parcel, with its four fields written after the base fields and read back in the same
 * order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

public class HostBulk extends HostWithoutForeign implements Parcelable {
    /**
     * Declared as Object because it holds either the numeric id or a "group_set/<id>" string, and
     * Gson writes whichever type is present.
     */
    @Expose
    @SerializedName("group")
    private Object mGroupId;

    @Expose
    @SerializedName("ssh_config")
    private Object mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private Object mTelnetConfigId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    public HostBulk(Parcel in) {
        super(in);
        mGroupId = in.readValue(HostBulk.class.getClassLoader());
        mSshConfigId = in.readValue(HostBulk.class.getClassLoader());
        mTelnetConfigId = in.readValue(HostBulk.class.getClassLoader());
        mUpdatedAt = in.readString();
    }

    public HostBulk(String address, String label, String osName, String icon,
                    Long sshConfigId, Long telnetConfigId,
                    Long groupId, String updatedAt, String interactionDate,
                    Boolean isLegacyBackspace) {
        super(address, label, osName, icon, interactionDate, isLegacyBackspace);
        mGroupId = groupId;
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
        mUpdatedAt = updatedAt;

        // References to entities not yet known locally are sent as "<set>/<id>"
        if (groupId != null) {
            // Looks up by remote id through the app-wide component. For example, groupId 42 with
            // no matching group becomes "group_set/42", while a found group keeps the Long 42.
            GroupDBModel group = AppComponent.getInstance().getGroupDBAdapter().getItemByRemoteId(groupId);
            if (group == null) {
                mGroupId = String.format("%s/%s", "group_set", mGroupId);
            }
        }

        if (sshConfigId != null) {
            SshRemoteConfigDBModel sshConfig = AppComponent.getInstance().getSshConfigDBAdapter().getItemByRemoteId(sshConfigId);
            if (sshConfig == null) {
                // This follows the group rule: an unknown id 7 becomes "sshconfig_set/7".
                mSshConfigId = String.format("%s/%s", "sshconfig_set",
                        mSshConfigId);
            }
        }

        if (telnetConfigId != null) {
            TelnetRemoteConfigDBModel telnetConfig =
                    AppComponent.getInstance().getTelnetConfigDBAdapter().getItemByRemoteId(telnetConfigId);

            if (telnetConfig == null) {
                mTelnetConfigId = String.format("%s/%s", "telnetconfig_set",
                        mTelnetConfigId);
            }
        }
    }

    public static final Parcelable.Creator<HostBulk> CREATOR
            = new Parcelable.Creator<HostBulk>() {
        public HostBulk createFromParcel(Parcel in) {
            return new HostBulk(in);
        }

        public HostBulk[] newArray(int size) {
            return new HostBulk[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue tags each value with its type, so readValue in the Parcel constructor
        // restores a Long as a Long and a prefixed String as a String. Keep these writes in the
        // same order as the reads.
        dest.writeValue(mGroupId);
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        dest.writeString(mUpdatedAt);
    }
}
