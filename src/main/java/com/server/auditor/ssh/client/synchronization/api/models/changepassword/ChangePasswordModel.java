package com.server.auditor.ssh.client.synchronization.api.models.changepassword;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostChangePasswordModel;

import java.util.List;

/**
 * Body of the password change (api/v3/auth/device/password/). Passwords travel as SHA-256 hex.
 * The sync service also gets it as JSON in "bundle_change_password_object".
 */
public class ChangePasswordModel {

    @Expose
    @SerializedName("username")
    private String mUsername;

    @Expose
    @SerializedName("old_password")
    private String mOldPassword;

    /** The synced hosts with their sensitive fields; null leaves them out. */
    @Expose
    @SerializedName("hosts")
    private List<HostChangePasswordModel> mHosts;

    @Expose
    @SerializedName("new_password1")
    private String mNewPassword1;

    @Expose
    @SerializedName("new_password2")
    private String mNewPassword2;

    public ChangePasswordModel(String username, String oldPassword,
                               List<HostChangePasswordModel> hosts, String newPassword1,
                               String newPassword2) {
        mUsername = username;
        mOldPassword = oldPassword;
        mHosts = hosts;
        mNewPassword1 = newPassword1;
        mNewPassword2 = newPassword2;
    }
}
