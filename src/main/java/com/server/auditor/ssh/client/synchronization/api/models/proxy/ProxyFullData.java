package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a proxy in the bulk answer. References to other records are server ids.
 */
public class ProxyFullData extends FullDataItem {

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("hostname")
    public String hostname;

    @Expose
    @SerializedName("port")
    public Integer port;

    @Expose
    @SerializedName("identity")
    public Long identity;
}
