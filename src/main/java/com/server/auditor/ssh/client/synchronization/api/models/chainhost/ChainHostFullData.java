package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

import java.util.List;

/**
 * Download form of a host chain in the bulk answer. References to other records are server ids.
 */
public class ChainHostFullData extends FullDataItem {

    @Expose
    @SerializedName("ssh_config")
    public Long sshConfig;

    @Expose
    @SerializedName("hosts")
    public List<Long> hosts;
}
