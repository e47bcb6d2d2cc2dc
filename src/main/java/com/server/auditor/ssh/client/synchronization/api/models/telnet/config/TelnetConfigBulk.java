package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a telnet config in the bulk request. References to other records are their
 * server ids, or "<set>/<local id>" for records uploaded in the same request.
 */
public class TelnetConfigBulk {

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
    public Object identity;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    TelnetConfigBulk(TelnetRemoteConfigDBModel model) {
        AppComponent component = AppComponent.getInstance();
        TelnetProperties properties = model.convertToTelnetConfig();
        port = properties.getPort();
        colorScheme = properties.getColorScheme();
        fontSize = properties.getFontSize();
        charset = properties.getCharset();
        identity = BulkApiAdapter.toBulkReference(component.getIdentityDBAdapter(),
                model.getIdentityId(), "identity_set");
        updatedAt = model.getUpdatedAtTime();
    }

    public void setIdentityId(Object identityId) {
        identity = identityId;
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends TelnetConfigBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(TelnetRemoteConfigDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends TelnetConfigBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(TelnetRemoteConfigDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel> REMOTE_CREATOR =
            Remote::new;
}
