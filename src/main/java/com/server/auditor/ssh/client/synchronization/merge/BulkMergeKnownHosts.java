/*
 * Builds each downloaded known host from its hostname and public key alone. There are no
 * references to map.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostFullData;

import java.util.List;

/**
 * Merges downloaded known hosts. The delete set has no list for them.
 */
public class BulkMergeKnownHosts extends BulkMergeBase<KnownHostFullData, KnownHostsDBModel> {

    public BulkMergeKnownHosts() {
        super(KnownHostFullData.class);
    }

    @Override
    protected KnownHostsDBAdapter getAdapter() {
        return AppComponent.getInstance().getKnownHostsDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        // Null makes BulkMergeBase skip removal by server id for this table. Known hosts are then
        // removed here only when a first merge drops synced rows the answer lacks.
        return null;
    }

    @Override
    protected KnownHostsDBModel createModel(KnownHostFullData data, KnownHostsDBModel existing) {
        return new KnownHostsDBModel(data.hostname, data.publicKey);
    }
}
