package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A refused bulk upload's error body read for the server time it carries.
 */
public class BulkBadRequestWithNow {

    /** Server time, date and time separated by 'T'. */
    @Expose
    @SerializedName("now")
    public String mNow;
}
