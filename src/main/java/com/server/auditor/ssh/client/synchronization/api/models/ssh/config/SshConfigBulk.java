/*
 * Builds the upload form of an ssh config from its database row. The constructor reads the
 * terminal settings through the row's SshProperties view and turns the identity, startup snippet
 * and proxy links into bulk references with BulkApiAdapter.toBulkReference. Local and Remote add
 * the id that names the record itself, and LOCAL_CREATOR and REMOTE_CREATOR hand those
 * constructors to BulkApiAdapter.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a ssh config in the bulk request. References to other records are their server
 * ids, or "<set>/<local id>" for records uploaded in the same request.
 */
public class SshConfigBulk {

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
     * Typed Object, not Long, because a reference holds either a server id or a "<set>/<local id>"
     * string; the same holds for startupSnippet and proxy.
     */
    @Expose
    @SerializedName("identity")
    public Object identity;

    @Expose
    @SerializedName("startup_snippet")
    public Object startupSnippet;

    @Expose
    @SerializedName("proxy")
    public Object proxy;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    SshConfigBulk(SshRemoteConfigDBModel model) {
        AppComponent component = AppComponent.getInstance();
        // The settings are copied from the converted SshProperties, so the uploaded values are the
        // ones that conversion yields.
        SshProperties properties = model.convertToSshConfig();
        port = properties.getPort();
        colorScheme = properties.getColorScheme();
        fontSize = properties.getFontSize();
        charset = properties.getCharset();
        useMosh = properties.isUseMosh();
        moshServerCommand = properties.getMoshServerCommand();
        envVariables = properties.getEnvironmentVariables();
        agentForwarding = properties.isUseAgentForwarding();
        // Each call names the set its target travels in, so a target uploaded in the same request
        // is found under "identity_set", "snippet_set" or "proxy_set".
        identity = BulkApiAdapter.toBulkReference(component.getIdentityDBAdapter(),
                model.getIdentityId(), "identity_set");
        startupSnippet = BulkApiAdapter.toBulkReference(component.getSnippetDBAdapter(),
                model.getStartupSnippetId(), "snippet_set");
        proxy = BulkApiAdapter.toBulkReference(component.getProxyDBAdapter(),
                model.getProxyId(), "proxy_set");
        updatedAt = model.getUpdatedAtTime();
    }

    /**
     * Overwrites the reference computed in the constructor with the value exactly as given, so it
     * must already have one of the two reference shapes.
     */
    public void setIdentityId(Object identityId) {
        identity = identityId;
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends SshConfigBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(SshRemoteConfigDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends SshConfigBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(SshRemoteConfigDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    /**
     * The Local and Remote constructors are package-private, so code outside this package builds
     * these forms through these two creators.
     */
    public static final BulkApiAdapter.BulkItemCreator<SshConfigBulk, SshRemoteConfigDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<SshConfigBulk, SshRemoteConfigDBModel> REMOTE_CREATOR =
            Remote::new;
}
