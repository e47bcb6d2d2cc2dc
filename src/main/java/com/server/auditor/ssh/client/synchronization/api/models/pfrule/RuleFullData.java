package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a port forwarding rule in the bulk answer. References to other records are
 * server ids.
 */
public class RuleFullData extends FullDataItem {

    @Expose
    @SerializedName("host")
    public Long host;

    @Expose
    @SerializedName("kind")
    public String kind;

    @Expose
    @SerializedName("bound_address")
    public String boundAddress;

    @Expose
    @SerializedName("local_port")
    public Integer localPort;

    @Expose
    @SerializedName("hostname")
    public String hostname;

    @Expose
    @SerializedName("remote_port")
    public Integer remotePort;

    @Expose
    @SerializedName("label")
    public String label;
}
