package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a telnet config in the bulk answer. References to other records are server
 * ids.
 */
public class TelnetConfigFullData extends FullDataItem {

    @Expose
    @SerializedName("port")
    public Integer port;

    @Expose
    @SerializedName("color_scheme")
    public String colorScheme;

    @Expose
    @SerializedName("font_size")
    public Integer fontSize;

    @Expose
    @SerializedName("charset")
    public String charset;

    @Expose
    @SerializedName("identity")
    public Long identity;
}
