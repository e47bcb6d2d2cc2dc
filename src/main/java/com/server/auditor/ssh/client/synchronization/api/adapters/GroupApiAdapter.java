package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;

/**
 * Local changes to groups: new and edited rows are marked changed and deleted rows are marked
 * deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class GroupApiAdapter extends ApiAdapterAbstract<GroupDBModel, GroupBulk> {

    public GroupApiAdapter(GroupDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(GroupBulk.REMOTE_CREATOR::createItem);
    }
}
