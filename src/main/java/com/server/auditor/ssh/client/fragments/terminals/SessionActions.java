/*
 * Routes list actions on terminal sessions to the session layer: starting and reopening go through
 * TerminalConnectionManager, disconnecting through the SessionManager singleton, and closing
 * through the injected ConnectionController. Selecting, starting and deleting each post an
 * EventMarkerTwo on the shared bus afterwards, while reopening and closing post nothing.
 */
package com.server.auditor.ssh.client.fragments.terminals;

import android.content.Context;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.f.ConnectionActionListener;
import com.server.auditor.ssh.client.f.ConnectionController;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.connection.events.EventMarkerTwo;
import com.server.auditor.ssh.client.utils.BusProvider;

public class SessionActions implements ConnectionActionListener {

    private final Context context;
    private final ConnectionController connectionController;

    public SessionActions(Context context, ConnectionController connectionController) {
        this.context = context;
        this.connectionController = connectionController;
    }

    /**
     * The session manager keys sessions by int, so the long list id is narrowed with a cast.
     */
    private void disconnectSession(long id) {
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.disconnectTerminalSession((int) id, true);
    }

    @Override
    public void onItemSelected(long id) {
        BusProvider.getInstance().post(new EventMarkerTwo());
    }

    public void startSession(Connection connection) {
        TerminalConnectionManager.startTerminalSession(context, connection);
        // Posted only after the start call returns, so listeners react once the session has been
        // requested.
        BusProvider.getInstance().post(new EventMarkerTwo());
    }

    public void openActiveSession(Connection connection, long id) {
        TerminalConnectionManager.openActiveTerminalSession(context, (int) id);
    }

    @Override
    public void deleteItems(long[] ids) {
        // Every id is disconnected before a single event is posted, so a batch of n ids gives one
        // notification; an empty array still posts the event.
        for (long id: ids) {
            disconnectSession(id);
        }
        BusProvider.getInstance().post(new EventMarkerTwo());
    }

    public void closeConnection(Connection connection) {
        // Closing goes through the controller's click handler rather than disconnecting through
        // the session manager directly.
        connectionController.onConnectionClick(connection);
    }

    /** Duplicate: a new session on the same connection. */
    public void openConnection(Connection connection) {
        startSession(connection);
    }
}
