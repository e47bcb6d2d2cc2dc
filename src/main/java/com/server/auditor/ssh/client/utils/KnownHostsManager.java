package com.server.auditor.ssh.client.utils;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;

import java.util.List;

/**
 * Stores host keys the user accepted.
 */
public final class KnownHostsManager {

    private KnownHostsManager() {
    }

    /**
     * Saves the key for its host; an entry already stored for the same host gets the new key
     * (an accepted changed key replaces the old one, keeping its server id). Marked changed, so
     * the next bulk sync uploads it.
     */
    public static void save(KnownHostsDBModel model) {
        KnownHostsDBAdapter adapter = AppComponent.getInstance().getKnownHostsDBAdapter();
        List<KnownHostsDBModel> existing = adapter.getItemList("host=? AND " + SyncBaseModel.COLUMN_STATUS + "!=?",
                model.getHost(), String.valueOf(SyncBaseModel.STATUS_DELETED));
        model.setStatus(SyncBaseModel.STATUS_CHANGED);
        if (existing.isEmpty()) {
            adapter.add(model);
        } else {
            model.setIdOnServer(existing.get(0).getIdOnServer());
            adapter.editByLocalId(existing.get(0).getIdInDatabase(), model);
        }
    }
}
