/*
 * Bridges history-list actions to app services: it opens terminal sessions, records a used host
 * through the injected controller, and deletes history rows by local id. Deletion goes through the
 * history database adapter taken from the app component. After the rows are removed, one update
 * event is posted on the bus and a history sync is started.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.content.Context;

import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.f.ConnectionActionListener;
import com.server.auditor.ssh.client.f.ConnectionController;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.BusProvider;

public class ConnectionActions implements ConnectionActionListener {

    private final Context context;
    private final Callback2 callback;
    private final ConnectionController usedHostStore;

    public ConnectionActions(final Context context, final ConnectionController usedHostStore,
                                  final Callback2 callback) {
        this.context = context;
        this.usedHostStore = usedHostStore;
        this.callback = callback;
    }

    /**
     * Removes a single history row only; callers that delete in bulk must still post the update
     * event and start the sync themselves, as deleteItems does.
     */
    private void deleteConnectionByLocalId(long id) {
        AppComponent.getInstance().getHistoryDBAdapter().deleteItemByLocalId(id);
    }

    private void ensureSshKey(Connection connection) {
        SshProperties sshProperties = connection.getSshProperties();
        LocalProperties localProperties = connection.getLocalProperties();
        if (localProperties == null || localProperties.getLocalPath() == null) {
            if (sshProperties != null && sshProperties.getSshKey() != null) {
            }
        }
    }

    @Override
    public void onItemSelected(final long position) {
        // NOP
    }

    public void openTerminal(final Connection item) {
        TerminalConnectionManager.startTerminalSession(context, item);
    }

    /**
     * The connection must actually be a UsedHost, otherwise the cast throws ClassCastException
     * before anything is recorded.
     */
    public void notifyConnectionUsed(final Connection connection, final long localId) {
        usedHostStore.onUsedHostClick((UsedHost) connection);
        ensureSshKey(connection);
    }

    @Override
    public void deleteItems(final long ids[]) {
        for (long id : ids) {
            deleteConnectionByLocalId(id);
        }
        // Posted once after the loop rather than once per id, so listeners refresh a single time;
        // an empty array still posts the event and starts a sync.
        BusProvider.getInstance().post(new HistoryUpdatedEvent());
        AppComponent.getInstance().getSyncServiceHelper().startHistorySync(null, null);
    }

    public void removeConnection(final Connection connection) {
        usedHostStore.onConnectionClick(connection);
    }

    public interface Callback2 {
        void notifyHistoryChanged();
    }
}
