package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.b.a.a_2;
import com.google.b.a.c_2;

/**
 * Server time, last update and expiry are kept as raw strings, and callers do any date parsing.
 */
public class UserSubscription {

    @a_2
    @c_2(a = "now")
    private String mServerTime;

    @a_2
    @c_2(a = "updated_at")
    private String mUpdateAt;

    @a_2
    @c_2(a = "valid_until")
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
