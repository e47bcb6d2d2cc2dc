package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a host in the bulk answer. References to other records are server ids.
 */
public class HostFullData extends FullDataItem {

    @Expose
    @SerializedName("address")
    public String address;

    @Expose
    @SerializedName("label")
    public String label;

    @Expose
    @SerializedName("os_name")
    public String osName;

    @Expose
    @SerializedName("icon")
    public String icon;

    @Expose
    @SerializedName("interaction_date")
    public String interactionDate;

    /** "legacy" for the legacy backspace key, otherwise "default". */
    @Expose
    @SerializedName("backspace")
    public String backspace;

    @Expose
    @SerializedName("group")
    public Long group;

    @Expose
    @SerializedName("ssh_config")
    public Long sshConfig;

    @Expose
    @SerializedName("telnet_config")
    public Long telnetConfig;
}
