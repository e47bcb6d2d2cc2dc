package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Encrypted;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a snippet in the bulk request. Fields marked {@link Encrypted} are encrypted
 * before upload.
 */
public class SnippetBulk {

    @Expose
    @SerializedName("label")
    @Encrypted
    public String label;

    @Expose
    @SerializedName("script")
    @Encrypted
    public String script;

    @Expose
    @SerializedName("close_after_run")
    public Boolean closeAfterRun;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    SnippetBulk(SnippetDBModel model) {
        label = model.getTitle();
        script = model.getExpression();
        closeAfterRun = model.getCloseAfterRunDefault();
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends SnippetBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(SnippetDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends SnippetBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(SnippetDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel> REMOTE_CREATOR =
            Remote::new;
}
