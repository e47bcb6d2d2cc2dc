/*
 * Adds a username error list to the token error body, and reports the first username message or an
 * empty string when none was sent.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangeUserNameErrorModel extends AuthyTokenErrorModel {

    @SerializedName("username")
    private List<String> mUsername;

    public String getUsernameErrorMessage() {
        // Guards null and empty lists, so callers can show the result directly.
        if (mUsername != null && !mUsername.isEmpty())
            return mUsername.get(0);
        return "";
    }
}
