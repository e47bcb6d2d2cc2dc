package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the username check: true when the name is still free.
 */
public class CheckUserName {

    @Expose
    @SerializedName("result")
    private boolean mResult;

    public boolean getResult() {
        return mResult;
    }
}
