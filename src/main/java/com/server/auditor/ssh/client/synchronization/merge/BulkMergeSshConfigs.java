/*
 * Subclass of the generic bulk merge for ssh config records. The constructor hands the base the
 * SshConfigFullData class, getAdapter supplies the local config table, and getDeletedIds picks the
 * ssh config ids out of a delete set. createModel turns one downloaded record into a local model.
 * The identity, startup snippet and proxy arrive as server references, and each is resolved
 * through toLocalId against its own adapter.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;

import java.util.List;

/**
 * Merges downloaded ssh configs; references that are not here are dropped.
 */
public class BulkMergeSshConfigs extends BulkMergeBase<SshConfigFullData, SshRemoteConfigDBModel> {

    public BulkMergeSshConfigs() {
        super(SshConfigFullData.class);
    }

    @Override
    protected SshConfigDBAdapter getAdapter() {
        // The adapter is fetched from the app component on every call rather than kept in a field.
        return AppComponent.getInstance().getSshConfigDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.sshConfigs;
    }

    @Override
    protected SshRemoteConfigDBModel createModel(SshConfigFullData data, SshRemoteConfigDBModel existing) {
        AppComponent component = AppComponent.getInstance();
        // A null useMosh or agentForwarding counts as false, because Boolean.TRUE.equals(null) is
        // false. The four null arguments pass no value for those constructor slots.
        SshProperties properties = new SshProperties(data.port, data.colorScheme, data.fontSize,
                data.charset, null, null, null, null, Boolean.TRUE.equals(data.useMosh),
                data.moshServerCommand, data.envVariables,
                Boolean.TRUE.equals(data.agentForwarding));
        return new SshRemoteConfigDBModel(properties,
                toLocalId(component.getIdentityDBAdapter(), data.identity),
                toLocalId(component.getSnippetDBAdapter(), data.startupSnippet),
                toLocalId(component.getProxyDBAdapter(), data.proxy));
    }
}
