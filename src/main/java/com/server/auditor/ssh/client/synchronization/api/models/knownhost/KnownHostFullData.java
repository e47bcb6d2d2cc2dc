package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a known host in the bulk answer.
 */
public class KnownHostFullData extends FullDataItem {

    @Expose
    @SerializedName("hostname")
    public String hostname;

    @Expose
    @SerializedName("public_key")
    public String publicKey;
}
