package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A two-factor code, sent to turn two-factor sign-in on or off.
 */
public class AuthyToken {

    @Expose
    @SerializedName("authy_token")
    private String mAuthyToken;

    public AuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }
}
