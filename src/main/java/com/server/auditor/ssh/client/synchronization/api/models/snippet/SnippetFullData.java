package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Encrypted;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a snippet in the bulk answer. Fields marked {@link Encrypted} arrive
 * encrypted.
 */
public class SnippetFullData extends FullDataItem {

    @Expose
    @SerializedName("label")
    @Encrypted
    public String label;

    @Expose
    @SerializedName("script")
    @Encrypted
    public String script;

    @Expose
    @SerializedName("close_after_run")
    public Boolean closeAfterRun;
}
