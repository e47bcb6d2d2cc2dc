package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a group in the bulk answer. References to other records are server ids.
 */
public class GroupFullData extends FullDataItem {

    @Expose
    @SerializedName("label")
    public String label;

    @Expose
    @SerializedName("parent_group")
    public Long parentGroup;

    @Expose
    @SerializedName("ssh_config")
    public Long sshConfig;

    @Expose
    @SerializedName("telnet_config")
    public Long telnetConfig;
}
