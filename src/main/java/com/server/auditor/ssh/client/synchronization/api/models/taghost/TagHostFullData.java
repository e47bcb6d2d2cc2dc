package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a tag-to-host link in the bulk answer. References to other records are
 * server ids.
 */
public class TagHostFullData extends FullDataItem {

    @Expose
    @SerializedName("host")
    public Long host;

    @Expose
    @SerializedName("tag")
    public Long tag;
}
