package com.server.auditor.ssh.client.synchronization.api.models.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a tag in the bulk request.
 */
public class Tag {

    @Expose
    @SerializedName("label")
    public String label;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    Tag(TagDBModel model) {
        label = model.getTitle();
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends Tag {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(TagDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends Tag {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(TagDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<Tag, TagDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<Tag, TagDBModel> REMOTE_CREATOR =
            Remote::new;
}
