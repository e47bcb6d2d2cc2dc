package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Encrypted;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of an identity in the bulk request. Fields marked {@link Encrypted} are encrypted
 * before upload. References to other records are their server ids, or "<set>/<local id>" for
 * records uploaded in the same request.
 */
public class IdentityBulk {

    @Expose
    @SerializedName("label")
    @Encrypted
    public String label;

    @Expose
    @SerializedName("username")
    @Encrypted
    public String username;

    @Expose
    @SerializedName("password")
    @Encrypted
    public String password;

    @Expose
    @SerializedName("is_visible")
    public Boolean isVisible;

    @Expose
    @SerializedName("ssh_key")
    public Object sshKey;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    IdentityBulk(IdentityDBModel model) {
        AppComponent component = AppComponent.getInstance();
        label = model.getTitle();
        username = model.getUsername();
        password = model.getPassword();
        isVisible = model.isVisible();
        sshKey = BulkApiAdapter.toBulkReference(component.getSshKeyDBAdapter(),
                model.getSshKeyId(), "sshkey_set");
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends IdentityBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(IdentityDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends IdentityBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(IdentityDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> REMOTE_CREATOR =
            Remote::new;
}
