/*
 * Builds each downloaded proxy from its type, hostname and port, plus the local id of its
 * identity.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData;

import java.util.List;

/**
 * Merges downloaded proxies.
 */
public class BulkMergeProxies extends BulkMergeBase<ProxyFullData, ProxyDBModel> {

    public BulkMergeProxies() {
        super(ProxyFullData.class);
    }

    @Override
    protected ProxyDBAdapter getAdapter() {
        return AppComponent.getInstance().getProxyDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.proxies;
    }

    @Override
    protected ProxyDBModel createModel(ProxyFullData data, ProxyDBModel existing) {
        // The identity needs a local row with this server id; otherwise identityId is null.
        Long identityId =
                toLocalId(AppComponent.getInstance().getIdentityDBAdapter(), data.identity);
        // A missing port becomes 0 instead of failing when a null Integer is unboxed. A null
        // identity id still lets the proxy be stored.
        return new ProxyDBModel(data.type, data.hostname, data.port == null ? 0 : data.port,
                identityId);
    }
}
