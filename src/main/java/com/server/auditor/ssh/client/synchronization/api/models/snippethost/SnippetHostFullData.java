package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a snippet-to-host link in the bulk answer. References to other records are
 * server ids.
 */
public class SnippetHostFullData extends FullDataItem {

    @Expose
    @SerializedName("snippet")
    public Long snippet;

    @Expose
    @SerializedName("host")
    public Long host;
}
