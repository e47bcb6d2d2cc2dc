package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Upload form of a group in the bulk request. References to other records are their server ids,
 * or "<set>/<local id>" for records uploaded in the same request.
 */
public class GroupBulk {

    @Expose
    @SerializedName("label")
    public String label;

    @Expose
    @SerializedName("parent_group")
    public Object parentGroup;

    @Expose
    @SerializedName("ssh_config")
    public Object sshConfig;

    @Expose
    @SerializedName("telnet_config")
    public Object telnetConfig;

    @Expose
    @SerializedName("updated_at")
    public String updatedAt;

    GroupBulk(GroupDBModel model) {
        AppComponent component = AppComponent.getInstance();
        label = model.getTitle();
        parentGroup = BulkApiAdapter.toBulkReference(component.getGroupDBAdapter(),
                model.getParentGroupId(), "group_set");
        sshConfig = BulkApiAdapter.toBulkReference(component.getSshConfigDBAdapter(),
                model.getSshConfigId(), "sshconfig_set");
        telnetConfig = BulkApiAdapter.toBulkReference(component.getTelnetConfigDBAdapter(),
                model.getTelnetConfigId(), "telnetconfig_set");
        updatedAt = model.getUpdatedAtTime();
    }

    /** A record the server has not seen yet, named by its local id. */
    public static class Local extends GroupBulk {

        @Expose
        @SerializedName("local_id")
        public Long localId;

        Local(GroupDBModel model) {
            super(model);
            localId = model.getIdInDatabase();
        }
    }

    /** A record the server knows, named by its server id. */
    public static class Remote extends GroupBulk {

        @Expose
        @SerializedName("id")
        public Long id;

        Remote(GroupDBModel model) {
            super(model);
            id = model.getIdOnServer();
        }
    }

    public static final BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel> LOCAL_CREATOR =
            Local::new;
    public static final BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel> REMOTE_CREATOR =
            Remote::new;
}
