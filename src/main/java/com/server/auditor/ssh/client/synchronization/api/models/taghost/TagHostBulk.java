package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a tag-to-host link in the bulk request. References to other records are their
 * server ids, or "<set>/<local id>" for records uploaded in the same request.
 */
public class TagHostBulk {

    @Expose
    @SerializedName("host")
    public Object host;

    @Expose
    @SerializedName("tag")
    public Object tag;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    TagHostBulk(TagHostDBModel model) {
        AppComponent component = AppComponent.getInstance();
        host = BulkApiAdapter.toBulkReference(component.getHostsDBAdapter(),
                model.getHostId(), "host_set");
        tag = BulkApiAdapter.toBulkReference(component.getTagDBAdapter(),
                model.getTagId(), "tag_set");
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends TagHostBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(TagHostDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends TagHostBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(TagHostDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel> REMOTE_CREATOR =
            Remote::new;
}
