/*
 * Turns each downloaded host chain into a local row for BulkMergeBase. The server ids of the
 * chained hosts and of the SSH config are mapped to local ids. The row is built fresh, so nothing
 * of the row it replaces is kept.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostFullData;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges downloaded host chains; chained hosts that are not here are left out.
 */
public class BulkMergeChainHosts extends BulkMergeBase<ChainHostFullData, ChainHostsDBModel> {

    public BulkMergeChainHosts() {
        super(ChainHostFullData.class);
    }

    @Override
    protected ChainHostsDBAdapter getAdapter() {
        return AppComponent.getInstance().getChainHostsDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        // May be null, which the base treats as no deletions for this table.
        return deleteSet.chainHosts;
    }

    @Override
    protected ChainHostsDBModel createModel(ChainHostFullData data, ChainHostsDBModel existing) {
        AppComponent component = AppComponent.getInstance();
        HostsDBAdapter hostsAdapter = component.getHostsDBAdapter();
        // Keeps the order of data.hosts and drops each host with no local row for its server id. A
        // chain of 7, 9, 12 where 9 is unknown is stored as the local ids of 7 and 12 only.
        List<Long> hostIds = new ArrayList<>();
        if (data.hosts != null) {
            for (Long remoteId : data.hosts) {
                Long hostId = toLocalId(hostsAdapter, remoteId);
                if (hostId != null) {
                    hostIds.add(hostId);
                }
            }
        }
        // An SSH config with no local row, or none at all, gives a null config id.
        return new ChainHostsDBModel(toLocalId(component.getSshConfigDBAdapter(), data.sshConfig),
                hostIds);
    }
}
