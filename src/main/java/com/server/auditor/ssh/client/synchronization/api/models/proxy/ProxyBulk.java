package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a proxy in the bulk request. References to other records are their server ids,
 * or "<set>/<local id>" for records uploaded in the same request.
 */
public class ProxyBulk {

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("hostname")
    public String hostname;

    @Expose
    @SerializedName("port")
    public Integer port;

    @Expose
    @SerializedName("identity")
    public Object identity;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    ProxyBulk(ProxyDBModel model) {
        AppComponent component = AppComponent.getInstance();
        type = model.getType();
        hostname = model.getHost();
        port = model.getPort();
        identity = BulkApiAdapter.toBulkReference(component.getIdentityDBAdapter(),
                model.getIdentityId(), "identity_set");
        updatedAt = model.getUpdatedAtTime();
    }

    public void setIdentityId(Object identityId) {
        identity = identityId;
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends ProxyBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(ProxyDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends ProxyBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(ProxyDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel> REMOTE_CREATOR =
            Remote::new;
}
