/*
 * Builds each downloaded port forwarding rule from the local id of its host, its kind, bound
 * address, ports, hostname and label.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;

import java.util.List;

/**
 * Merges downloaded port forwarding rules; a rule whose host is not here is skipped.
 */
public class BulkMergeRule extends BulkMergeBase<RuleFullData, RuleDBModel> {

    public BulkMergeRule() {
        super(RuleFullData.class);
    }

    @Override
    protected PFRulesDBAdapter getAdapter() {
        return AppComponent.getInstance().getPFRulesDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.rules;
    }

    @Override
    protected RuleDBModel createModel(RuleFullData data, RuleDBModel existing) {
        Long hostId = toLocalId(AppComponent.getInstance().getHostsDBAdapter(), data.host);
        // Returning null makes BulkMergeBase skip the record, so any existing row stays unchanged
        // and is not marked synced. This covers both a null host reference and a host with no
        // local row.
        if (hostId == null) {
            return null;
        }
        // Null ports become 0 to avoid unboxing a null Integer.
        return new RuleDBModel(hostId, data.kind, data.boundAddress,
                data.localPort == null ? 0 : data.localPort, data.hostname,
                data.remotePort == null ? 0 : data.remotePort, data.label);
    }
}
