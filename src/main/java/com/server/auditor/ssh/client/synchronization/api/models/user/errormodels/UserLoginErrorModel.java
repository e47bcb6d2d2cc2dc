package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of a refused login: the two-factor errors, a blocked-account flag and the server's
 * message.
 */
public class UserLoginErrorModel extends AuthyTokenErrorModel {

    @SerializedName("detail")
    private String mDetail;

    @SerializedName("blocked")
    private boolean mBlocked;

    public boolean isAuthBlocked() {
        return mBlocked;
    }

    public String getDetail() {
        return mDetail;
    }
}
