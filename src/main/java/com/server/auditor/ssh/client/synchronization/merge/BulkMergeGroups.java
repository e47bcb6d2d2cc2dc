/*
 * Builds each downloaded group as a new local row from its label, with local ids for its parent
 * group, SSH config and telnet config. BulkMergeBase then stores that row.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;

import java.util.List;

/**
 * Merges downloaded groups; the list must have parents before children (ReorderGroupUtil).
 */
public class BulkMergeGroups extends BulkMergeBase<GroupFullData, GroupDBModel> {

    public BulkMergeGroups() {
        super(GroupFullData.class);
    }

    @Override
    protected GroupDBAdapter getAdapter() {
        return AppComponent.getInstance().getGroupDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.groups;
    }

    @Override
    protected GroupDBModel createModel(GroupFullData data, GroupDBModel existing) {
        AppComponent component = AppComponent.getInstance();
        GroupDBModel model = new GroupDBModel(data.label);
        // The parent is looked up by server id in this same table. It is found only if it was
        // stored before this record, for example earlier in the same list. Otherwise the parent id
        // is set to null.
        model.setParentGroupId(toLocalId(component.getGroupDBAdapter(), data.parentGroup));
        model.setSshConfigId(toLocalId(component.getSshConfigDBAdapter(), data.sshConfig));
        model.setTelnetConfigId(toLocalId(component.getTelnetConfigDBAdapter(), data.telnetConfig));
        return model;
    }
}
