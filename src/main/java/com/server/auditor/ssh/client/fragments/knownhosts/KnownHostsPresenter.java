/*
 * Links the known-hosts fragment to its host screen. It forwards selections and new connections to
 * Callbacks, and deletes known hosts by looking up each local id in the database adapter and
 * handing the model to the API adapter. After a delete it notifies the host once and starts a full
 * sync.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.synchronization.api.adapters.KnownHostsApiAdapter;

public class KnownHostsPresenter {

    private final Callbacks callbacks;
    private KnownHostsDBAdapter knownHostsDBAdapter;
    private KnownHostsApiAdapter knownHostsApiAdapter;

    /**
     * Implemented by the host screen; onDataChanged fires once after each deleteKnownHosts call.
     */
    public interface Callbacks {
        void onHostSelected(KnownHost host);
        void onConnectionSelected(Connection connection);
        void onDataChanged();
    }

    public KnownHostsPresenter(Callbacks callbacks) {
        this.callbacks = callbacks;
        knownHostsDBAdapter = AppComponent.getInstance().getKnownHostsDBAdapter();
        knownHostsApiAdapter = AppComponent.getInstance().getKnownHostsApiAdapter();
    }

    public void onHostSelected(KnownHost hostItem) {
        callbacks.onHostSelected(hostItem);
    }

    public void onConnectionSelected(Connection connection) {
        callbacks.onConnectionSelected(connection);
    }

    /**
     * Each id is looked up by local id and passed to deleteItem. After the loop the host is
     * notified and a full sync is started; an empty array still triggers both.
     */
    public void deleteKnownHosts(long[] knownHostIds) {
        for (long id : knownHostIds) {
            KnownHostsDBModel knownHostsDBModel = knownHostsDBAdapter.getItemByLocalId(id);
            knownHostsApiAdapter.deleteItem(knownHostsDBModel);
        }
        callbacks.onDataChanged();
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }
}
