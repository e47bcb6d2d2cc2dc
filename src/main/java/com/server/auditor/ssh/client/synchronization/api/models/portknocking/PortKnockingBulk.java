package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a port knocking in the bulk request. References to other records are their
 * server ids, or "<set>/<local id>" for records uploaded in the same request.
 */
public class PortKnockingBulk {

    @Expose
    @SerializedName("label")
    public String label;

    @Expose
    @SerializedName("expression")
    public String expression;

    @Expose
    @SerializedName("host")
    public Object host;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    PortKnockingBulk(PortKnockingDBModel model) {
        AppComponent component = AppComponent.getInstance();
        label = model.getTitle();
        expression = model.getExpression();
        host = BulkApiAdapter.toBulkReference(component.getHostsDBAdapter(),
                model.getHostId(), "host_set");
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends PortKnockingBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(PortKnockingDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends PortKnockingBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(PortKnockingDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel> REMOTE_CREATOR =
            Remote::new;
}
