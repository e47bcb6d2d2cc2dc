package com.server.auditor.ssh.client.synchronization.api.models.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a tag in the bulk answer.
 */
public class TagFullData extends FullDataItem {

    @Expose
    @SerializedName("label")
    public String label;
}
