package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What every downloaded record carries: its server id, the local id it was uploaded under (only
 * in the answer to that upload) and the server's update time.
 */
public abstract class FullDataItem {

    @Expose
    @SerializedName("id")
    public Long id;

    @Expose
    @SerializedName("local_id")
    public Long localId;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;
}
