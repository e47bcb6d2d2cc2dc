/*
 * Holds an ssh config as read from the bulk answer: the same terminal settings that SshConfigBulk
 * uploads, plus its identity, startup snippet and proxy references.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a ssh config in the bulk answer. References to other records are server ids.
 */
public class SshConfigFullData extends FullDataItem {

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
    @SerializedName("use_mosh")
    public Boolean useMosh;

    @Expose
    @SerializedName("mosh_server_command")
    public String moshServerCommand;

    @Expose
    @SerializedName("env_variables")
    public String envVariables;

    @Expose
    @SerializedName("agent_forwarding")
    public Boolean agentForwarding;

    /**
     * References are Long here, unlike the Object fields of SshConfigBulk, since a downloaded link
     * carries only a server id and never a "<set>/<local id>" string.
     */
    @Expose
    @SerializedName("identity")
    public Long identity;

    @Expose
    @SerializedName("startup_snippet")
    public Long startupSnippet;

    @Expose
    @SerializedName("proxy")
    public Long proxy;
}
