/*
 * Keeps one chain_hosts row per ssh config in step with a ChainingHost. It looks up the config's
 * row that is not marked deleted, then removes, rewrites or inserts it. Changed rows are marked
 * for the sync to send, and a row the server never saw is removed outright instead of being marked
 * deleted.
 */
package com.server.auditor.ssh.client.utils.storage;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the jump hosts of an ssh config in the chain_hosts table, marked for the next sync.
 */
public final class ChainHostsHelper {

    private ChainHostsHelper() {
    }

    /**
     * Writes the chain of the ssh config the chain names. An empty chain removes the stored one;
     * a chain without an ssh config id is not stored.
     */
    public static void save(ChainingHost chain) {
        Long sshConfigId = chain.getSshConfigId();
        if (sshConfigId == null) {
            return;
        }
        List<Long> hostIds = new ArrayList<>();
        for (Host host : chain.getHostList()) {
            // The ids are stored in the order of the chain's host list.
            hostIds.add(host.getId());
        }

        ChainHostsDBAdapter adapter = AppComponent.getInstance().getChainHostsDBAdapter();
        // Rows already marked deleted are skipped, so a chain removed before a sync is not brought
        // back; a new row is added instead.
        List<ChainHostsDBModel> stored = adapter.getItemList("ssh_config_id=? AND "
                        + SyncBaseModel.COLUMN_STATUS + "!=?",
                String.valueOf(sshConfigId), String.valueOf(SyncBaseModel.STATUS_DELETED));
        // If several live rows exist, only the first is updated or deleted.
        ChainHostsDBModel existing = stored.isEmpty() ? null : stored.get(0);

        if (hostIds.isEmpty()) {
            if (existing == null) {
                return;
            }
            // A row never synced is dropped now; otherwise it stays marked deleted so the sync can
            // tell the server.
            if (existing.getIdOnServer() == SyncBaseModel.NO_SERVER_ID) {
                adapter.removeItemByLocalId(existing.getIdInDatabase());
            } else {
                existing.setStatus(SyncBaseModel.STATUS_DELETED);
                adapter.editByLocalId(existing.getIdInDatabase(), existing);
            }
            return;
        }

        ChainHostsDBModel model = new ChainHostsDBModel(sshConfigId, hostIds);
        model.setStatus(SyncBaseModel.STATUS_CHANGED);
        if (existing != null) {
            // Copying the local id, server id and update time makes the edit overwrite the same
            // row and keep its link to the server record.
            model.setIdInDatabase(existing.getIdInDatabase());
            model.setIdOnServer(existing.getIdOnServer());
            model.setUpdatedAtTime(existing.getUpdatedAtTime());
            adapter.editByLocalId(existing.getIdInDatabase(), model);
        } else {
            Long id = adapter.add(model);
            // A null id from add leaves the model without a local id.
            if (id != null) {
                model.setIdInDatabase(id);
            }
        }
    }
}
