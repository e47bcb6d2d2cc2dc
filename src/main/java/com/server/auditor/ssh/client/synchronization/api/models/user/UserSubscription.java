/*
 * Carries a subscription's server time, last update time and expiry as raw strings read by Gson
 * from the response JSON.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserSubscription {

    /**
     * Kept as an unparsed string; callers must parse it themselves, for example to compare with
     * the expiry.
     */
    @Expose
    @SerializedName("now")
    private String mServerTime;

    @Expose
    @SerializedName("updated_at")
    private String mUpdateAt;

    @Expose
    @SerializedName("valid_until")
    private String mValidUntil;

    public String getServerTime() {
        return mServerTime;
    }

    public String getUpdatedAt() {
        return mUpdateAt;
    }

    public String getValidUntil() {
        return mValidUntil;
    }
}
