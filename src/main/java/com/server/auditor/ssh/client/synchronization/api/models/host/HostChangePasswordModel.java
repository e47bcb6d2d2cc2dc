/*
 * Host payload sent with a fixed "host_set" set name, the host's server id and, when available,
 * the SSH config's environment variables, built on the shared host fields. Unlike the bulk models,
 * the constructor resolves the SSH config by local id and copies only its environment variables
 * into a nested object. If the id is null or no config is found, ssh_config stays null. Parcelling
 * appends only the server id after the base fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.SensitiveData;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

public class HostChangePasswordModel extends HostWithoutForeign {

    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    @Expose
    @SerializedName("ssh_config")
    @SensitiveData
    public SshConfig mSshConfig;

    @Expose
    @SerializedName("set_name")
    private final String mSetName = "host_set";

    public HostChangePasswordModel(Parcel in) {
        super(in);
        mIdOnServer = in.readLong();
    }

    public HostChangePasswordModel() {
    }

    public HostChangePasswordModel(String mAddress, String mLabel, String mOsName, String mIcon,  long mIdOnServer, String interactionDate, Boolean isLegacyBackspace, Long sshConfigId) {
        super(mAddress, mLabel, mOsName, mIcon, interactionDate, isLegacyBackspace);

        if (sshConfigId != null) {
            // Lookup is by local id here, whereas the bulk host model resolves its references by
            // remote id.
            SshRemoteConfigDBModel remoteConfig = AppComponent.getInstance().getSshConfigDBAdapter().getItemByLocalId(sshConfigId);
            if (remoteConfig != null) {
                mSshConfig = new SshConfig(remoteConfig.getEnvironmentVariables());
            }
        }

        this.mIdOnServer = mIdOnServer;
    }

    public static final Parcelable.Creator<HostChangePasswordModel> CREATOR
            = new Parcelable.Creator<HostChangePasswordModel>() {
        public HostChangePasswordModel createFromParcel(Parcel in) {
            return new HostChangePasswordModel(in);
        }

        public HostChangePasswordModel[] newArray(int size) {
            return new HostChangePasswordModel[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing model. It serves to nest
     * env_variables under the ssh_config key.
     */
    public class SshConfig {
        @Expose
        @SerializedName("env_variables")
        @SensitiveData
        public String mEnvVariables;

        public SshConfig(String envVariables) {
            mEnvVariables = envVariables;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mIdOnServer);
    }
}
