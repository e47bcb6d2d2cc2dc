/*
 * Builds each downloaded port knocking from its label, its expression and the local id of its
 * host.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingFullData;

import java.util.List;

/**
 * Merges downloaded port knockings.
 */
public class BulkMergePortKnockings extends BulkMergeBase<PortKnockingFullData, PortKnockingDBModel> {

    public BulkMergePortKnockings() {
        super(PortKnockingFullData.class);
    }

    @Override
    protected PortKnockingDBAdapter getAdapter() {
        return AppComponent.getInstance().getPortKnockingDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.portKnockings;
    }

    @Override
    protected PortKnockingDBModel createModel(PortKnockingFullData data, PortKnockingDBModel existing) {
        // An unknown or absent host does not skip the record. The row is stored with a null host
        // id, so a knocking whose host 42 has no local row is still saved.
        return new PortKnockingDBModel(data.label, data.expression,
                toLocalId(AppComponent.getInstance().getHostsDBAdapter(), data.host));
    }
}
