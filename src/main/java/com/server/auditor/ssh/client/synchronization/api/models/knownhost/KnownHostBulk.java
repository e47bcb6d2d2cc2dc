package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a known host in the bulk request.
 */
public class KnownHostBulk {

    @Expose
    @SerializedName("hostname")
    public String hostname;

    @Expose
    @SerializedName("public_key")
    public String publicKey;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    KnownHostBulk(KnownHostsDBModel model) {
        hostname = model.getHost();
        publicKey = model.getPublicKey();
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends KnownHostBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(KnownHostsDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends KnownHostBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(KnownHostsDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel> REMOTE_CREATOR =
            Remote::new;
}
