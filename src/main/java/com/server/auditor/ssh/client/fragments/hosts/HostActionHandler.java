/*
 * Handles actions on host rows. It loads a selected host from the hosts database for the subclass,
 * opens or toggles the host's terminal session through the session manager, and deletes hosts.
 * Each action ends with a HostsChangeListener notification so the list can refresh, and deletion
 * also starts a full sync. findActiveConnectionId scans the session manager's active terminal
 * connections, and toggleConnection uses its result to choose between disconnecting a session and
 * opening the last active one.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.content.Context;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.f.ConnectionActionListener;
import com.server.auditor.ssh.client.f.ConnectionController;
import com.server.auditor.ssh.client.connection.sessions.SessionRecord;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.hosts.HostUpdater;

public abstract class HostActionHandler implements ConnectionActionListener {

    /**
     * A non-null id names the one host affected. Null, as sent after toggling and deleting, asks
     * for a general refresh.
     */
    public interface HostsChangeListener {
        void notifyHostsChanged(Long hostId);
    }

    private Context context;
    private final HostsChangeListener listener;
    private final HostUpdater hostUpdater;
    private final ConnectionController connectionController;
    private HostsDBAdapter hostsDb;

    public HostActionHandler(
            Context context,
            HostsChangeListener listener,
            HostUpdater hostUpdater,
            ConnectionController connectionController,
            HostsDBAdapter hostsDb) {
        this.context = context;
        this.listener = listener;
        this.hostUpdater = hostUpdater;
        this.connectionController = connectionController;
        this.hostsDb = hostsDb;
    }

    @Override
    public void onItemSelected(long id) {

        Host host = hostsDb.getApplicationModel(id);

        onHostLoaded(id, host);
    }

    public abstract void onHostLoaded(long id, Host host);

    /**
     * Returns the id of an active connection for this host whose session record exists but has no
     * terminal session or an unconnected one. If several match, the last one in iteration order
     * wins. Connections with a null host id never match, and null means none was found. Ids are
     * cast to int for the record lookup.
     */
    private Long findActiveConnectionId(Host host) {
        Long connectionId = null;
        for (ActiveConnection connection
                : SessionManager.getInstance().getActiveTerminalConnection()) {

            if (connection.getHostId() != null && connection.getHostId().equals(host.getId())) {
                SessionRecord connectionRecord = SessionManager.getInstance()
                        .getTerminalConnectionHolder((int) connection.getId());

                if (connectionRecord != null &&
                        (connectionRecord.getTerminalSession() == null
                                || !connectionRecord.getTerminalSession().isConnected())) {

                    connectionId = connection.getId();
                }
            }
        }
        return connectionId;
    }

    public void openConnection(Connection item) {
        this.connectionController.onConnectionClick(item);
    }

    /**
     * A null connection only notifies the listener with the given host id. Only Host connections
     * are checked for a pending session; any other connection type always goes to the open path.
     */
    public void toggleConnection(Connection connection, long hostId) {
        if (connection == null) {
            listener.notifyHostsChanged(hostId);
            return;
        }

        Long connectionId = null;
        if (connection instanceof Host) {
            connectionId = findActiveConnectionId((Host) connection);
        }

        // A host whose sessions are all connected yields null here, so it is reopened through
        // openLastActiveTerminalSession rather than closed.
        if (connectionId != null) {
            SessionManager.getInstance().disconnectTerminalSession((int)connectionId.longValue(), true);
        } else {
            TerminalConnectionManager.openLastActiveTerminalSession(this.context, connection);
        }

        listener.notifyHostsChanged(null);
    }

    @Override
    public void deleteItems(long [] ids){
        for(long id : ids){
            // An id of -1 is skipped. Other ids are cast to int before deletion, so values beyond
            // int range would wrap.
            if (id == -1)
                continue;
            hostUpdater.deleteHost((int)id);
        }

        // The notification and the full sync run once after the whole batch, even when every id
        // was skipped.
        listener.notifyHostsChanged(null);
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }
}
