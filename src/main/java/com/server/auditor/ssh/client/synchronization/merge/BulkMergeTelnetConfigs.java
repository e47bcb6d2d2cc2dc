/*
 * Subclass of the generic bulk merge for telnet configs. It names the telnet config adapter, takes
 * the telnetConfigs ids from a delete set, and builds a local model from the downloaded colour
 * scheme, font size, charset and port. The identity reference is resolved to a local id through
 * toLocalId.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;

import java.util.List;

/**
 * Merges downloaded telnet configs.
 */
public class BulkMergeTelnetConfigs extends BulkMergeBase<TelnetConfigFullData, TelnetRemoteConfigDBModel> {

    public BulkMergeTelnetConfigs() {
        super(TelnetConfigFullData.class);
    }

    @Override
    protected TelnetConfigDBAdapter getAdapter() {
        return AppComponent.getInstance().getTelnetConfigDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.telnetConfigs;
    }

    @Override
    protected TelnetRemoteConfigDBModel createModel(TelnetConfigFullData data, TelnetRemoteConfigDBModel existing) {
        // When a matching local record exists, its database id is carried into the properties; a
        // new record passes 0 instead. The trailing null fills the last property slot with no
        // value.
        TelnetProperties properties = new TelnetProperties(
                existing != null ? existing.getIdInDatabase() : 0, data.colorScheme, data.fontSize,
                data.charset, data.port, null);
        return new TelnetRemoteConfigDBModel(properties,
                toLocalId(AppComponent.getInstance().getIdentityDBAdapter(), data.identity));
    }
}
