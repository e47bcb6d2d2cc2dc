package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Encrypted;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a ssh key in the bulk request. Fields marked {@link Encrypted} are encrypted
 * before upload.
 */
public class SshKeyBulk {

    @Expose
    @SerializedName("label")
    @Encrypted
    public String label;

    @Expose
    @SerializedName("passphrase")
    @Encrypted
    public String passphrase;

    @Expose
    @SerializedName("private_key")
    @Encrypted
    public String privateKey;

    @Expose
    @SerializedName("public_key")
    @Encrypted
    public String publicKey;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    SshKeyBulk(SshKeyDBModel model) {
        label = model.getLabel();
        passphrase = model.getPassphrase();
        privateKey = model.getPrivateKey();
        publicKey = model.getPublicKey();
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends SshKeyBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(SshKeyDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends SshKeyBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(SshKeyDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel> REMOTE_CREATOR =
            Remote::new;
}
