package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a port knocking in the bulk answer. References to other records are server
 * ids.
 */
public class PortKnockingFullData extends FullDataItem {

    @Expose
    @SerializedName("label")
    public String label;

    @Expose
    @SerializedName("expression")
    public String expression;

    @Expose
    @SerializedName("host")
    public Long host;
}
