/*
 * Sums the rows whose status marks them changed or deleted across the synced tables, asking each
 * table adapter for a count with the same selection and arguments. Hosts are counted separately
 * with an extra condition, and the key and identity tables are counted only while identity sync is
 * on.
 */
package com.server.auditor.ssh.client.synchronization;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.f.SyncBaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the local changes that the next bulk sync would upload.
 */
public class SyncDataAdapter {

    /**
     * The two placeholders are filled in order by UNSYNCED_ARGS: changed, then deleted.
     */
    private static final String UNSYNCED = SyncBaseModel.COLUMN_STATUS + " IN (?,?)";
    private static final String[] UNSYNCED_ARGS = {
            String.valueOf(SyncBaseModel.STATUS_CHANGED),
            String.valueOf(SyncBaseModel.STATUS_DELETED)};

    /**
     * Changed and deleted rows of the synced tables. Local-shell hosts never sync; keys and
     * identities count only while they sync.
     */
    public int calcUnsyncedDataCount() {
        AppComponent component = AppComponent.getInstance();
        List<DbAdapterAbstract<?>> adapters = new ArrayList<>();
        // isIdentitySynced reads the preference and the plan lock on each call, so the count
        // changes when either one changes.
        if (SyncServiceHelper.isIdentitySynced()) {
            adapters.add(component.getSshKeyDBAdapter());
            adapters.add(component.getIdentityDBAdapter());
        }
        adapters.add(component.getSshConfigDBAdapter());
        adapters.add(component.getTelnetConfigDBAdapter());
        adapters.add(component.getProxyDBAdapter());
        adapters.add(component.getGroupDBAdapter());
        adapters.add(component.getSnippetDBAdapter());
        adapters.add(component.getPortKnockingDBAdapter());
        adapters.add(component.getTagDBAdapter());
        adapters.add(component.getTagHostDBAdapter());
        adapters.add(component.getSnippetHostDBAdapter());
        adapters.add(component.getChainHostsDBAdapter());
        adapters.add(component.getKnownHostsDBAdapter());
        adapters.add(component.getPFRulesDBAdapter());

        int count = component.getHostsDBAdapter().getItemCount(
                UNSYNCED + " AND local_config_id IS NULL", UNSYNCED_ARGS);
        for (DbAdapterAbstract<?> adapter : adapters) {
            count += adapter.getItemCount(UNSYNCED, UNSYNCED_ARGS);
        }
        return count;
    }
}
