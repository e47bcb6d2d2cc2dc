/*
 * Maps chain_hosts rows to ChainHostsDBModel and resolves them two ways. For upload,
 * createItemFromCursorWithExternalReferences rewrites the ssh config id and each jump host id
 * through toRemoteReference and copies the sync fields over. For the app,
 * getChainHostAppModelByConfigId finds the non-deleted chain row of an ssh config and loads each
 * listed host through HostsDBAdapter.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the "chain_hosts" table.
 */
public class ChainHostsDBAdapter extends DbAdapterAbstract<ChainHostsDBModel> {

    public static final String TABLE = "chain_hosts";

    public ChainHostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public ChainHostsDBModel createItemFromCursor(Cursor cursor) {
        return new ChainHostsDBModel(cursor);
    }

    @Override
    public ChainHostsDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // Built from local ids first. The second model below takes only the translated references,
        // so local id, server id, status and update time are copied from this one by hand.
        ChainHostsDBModel model = new ChainHostsDBModel(cursor);
        AppComponent component = AppComponent.getInstance();
        List<Long> hostIds = new ArrayList<>();
        for (Long hostId : model.getHostIds()) {
            // Example: a host with local id 4 and server id 90 becomes 90, while a never-synced
            // host with local id 5 stays 5. Order follows getHostIds.
            hostIds.add(toRemoteReference(component.getHostsDBAdapter(), hostId));
        }
        ChainHostsDBModel external = new ChainHostsDBModel(
                toRemoteReference(component.getSshConfigDBAdapter(), model.getSshConfigId()), hostIds);
        external.setIdInDatabase(model.getIdInDatabase());
        external.setIdOnServer(model.getIdOnServer());
        external.setStatus(model.getStatus());
        external.setUpdatedAtTime(model.getUpdatedAtTime());
        return external;
    }

    /**
     * The jump hosts of an ssh config, in order, skipping hosts that no longer exist; null when
     * the config has no chain.
     */
    public ChainingHost getChainHostAppModelByConfigId(Long sshConfigDbId) {
        if (sshConfigDbId == null) {
            return null;
        }
        // Deleted chains are excluded. If several rows share the config id, only the first one the
        // cursor returns is used.
        ChainHostsDBModel model = getFirstItem("ssh_config_id=? AND " + SyncBaseModel.COLUMN_STATUS
                + "!=?", String.valueOf(sshConfigDbId), String.valueOf(SyncBaseModel.STATUS_DELETED));
        if (model == null) {
            return null;
        }
        HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
        List<Host> hosts = new ArrayList<>();
        for (Long hostId : model.getHostIds()) {
            Host host = hostsDBAdapter.getApplicationModel(hostId);
            if (host != null) {
                hosts.add(host);
            }
        }
        // Hosts keep the order of getHostIds minus the ones that could not be loaded: ids [4, 9,
        // 5] with host 9 gone give hosts 4 and 5.
        return new ChainingHost(null, hosts);
    }
}
