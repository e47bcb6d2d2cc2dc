package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload form of a host chain in the bulk request. References to other records are their server
 * ids, or "<set>/<local id>" for records uploaded in the same request.
 */
public class ChainHostBulk {

    @Expose
    @SerializedName("ssh_config")
    public Object sshConfig;

    @Expose
    @SerializedName("hosts")
    public List<Object> hosts;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    ChainHostBulk(ChainHostsDBModel model) {
        AppComponent component = AppComponent.getInstance();
        sshConfig = BulkApiAdapter.toBulkReference(component.getSshConfigDBAdapter(),
                model.getSshConfigId(), "sshconfig_set");
        hosts = new ArrayList<>();
        for (Long id : model.getHostIds()) {
            hosts.add(BulkApiAdapter.toBulkReference(component.getHostsDBAdapter(), id,
                    "host_set"));
        }
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends ChainHostBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(ChainHostsDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends ChainHostBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(ChainHostsDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<ChainHostBulk, ChainHostsDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<ChainHostBulk, ChainHostsDBModel> REMOTE_CREATOR =
            Remote::new;
}
