package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a port forwarding rule in the bulk request. References to other records are
 * their server ids, or "<set>/<local id>" for records uploaded in the same request.
 */
public class RuleBulk {

    @Expose
    @SerializedName("host")
    public Object host;

    @Expose
    @SerializedName("kind")
    public String kind;

    @Expose
    @SerializedName("bound_address")
    public String boundAddress;

    @Expose
    @SerializedName("local_port")
    public Integer localPort;

    @Expose
    @SerializedName("hostname")
    public String hostname;

    @Expose
    @SerializedName("remote_port")
    public Integer remotePort;

    @Expose
    @SerializedName("label")
    public String label;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    RuleBulk(RuleDBModel model) {
        AppComponent component = AppComponent.getInstance();
        host = BulkApiAdapter.toBulkReference(component.getHostsDBAdapter(),
                model.getHostId(), "host_set");
        kind = model.getType();
        boundAddress = model.getBoundAddress();
        localPort = model.getLocalPort();
        hostname = model.getHost();
        remotePort = model.getRemotePort();
        label = model.getLabel();
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends RuleBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(RuleDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends RuleBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(RuleDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel> REMOTE_CREATOR =
            Remote::new;
}
