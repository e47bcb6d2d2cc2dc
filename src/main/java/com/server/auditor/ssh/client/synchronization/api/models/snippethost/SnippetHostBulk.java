package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a snippet-to-host link in the bulk request. References to other records are
 * their server ids, or "<set>/<local id>" for records uploaded in the same request.
 */
public class SnippetHostBulk {

    @Expose
    @SerializedName("snippet")
    public Object snippet;

    @Expose
    @SerializedName("host")
    public Object host;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    SnippetHostBulk(SnippetHostDBModel model) {
        AppComponent component = AppComponent.getInstance();
        snippet = BulkApiAdapter.toBulkReference(component.getSnippetDBAdapter(),
                model.getSnippetId(), "snippet_set");
        host = BulkApiAdapter.toBulkReference(component.getHostsDBAdapter(),
                model.getHostId(), "host_set");
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends SnippetHostBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(SnippetHostDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends SnippetHostBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(SnippetHostDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<SnippetHostBulk, SnippetHostDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<SnippetHostBulk, SnippetHostDBModel> REMOTE_CREATOR =
            Remote::new;
}
