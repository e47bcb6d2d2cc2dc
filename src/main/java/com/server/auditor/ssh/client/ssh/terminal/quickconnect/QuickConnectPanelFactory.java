/*
 * Builds the quick-connect page for the terminal side panel, with the "without_bg" argument set to
 * true. Its listener ignores connection requests. When a session starts, it calls the manager's
 * navigation click listener to close the drawer. After 500 ms it posts a SessionConnectionInfo of
 * Terminal type that carries the connection, the session looked up by id in SessionManager, and
 * that id.
 */
package com.server.auditor.ssh.client.ssh.terminal.quickconnect;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.terminal.session.core.types.SessionType;
import com.server.auditor.ssh.client.connection.events.SessionConnectionInfo;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.DrawerSidePanelManager;
import com.server.auditor.ssh.client.utils.BusProvider;

public class QuickConnectPanelFactory {

    public SidePanelPage createPanel(final DrawerSidePanelManager manager) {
        QuickConnectFragment qcPage = new QuickConnectFragment();

        Bundle args = new Bundle();

        args.putBoolean("without_bg", true);

        qcPage.setArguments(args);

        qcPage.setOnConnectListener(new QuickConnectFragment.QuickConnectListener() {
            @Override
            public void onConnectionRequested(Connection connection) {
            }

            @Override
            public void onSessionStarted(final int connectionId, final Connection connection) {
                View.OnClickListener navigationClickListener = manager.getNavigationClickListener();
                if (navigationClickListener != null) {
                    // The listener receives a null view, so it must not rely on its argument.
                    navigationClickListener.onClick(null);
                }

                // Open the terminal session after the drawer has had time to close
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The session is looked up when the delayed task runs, 500 ms after
                        // onSessionStarted, not at the moment the session started.
                        BusProvider.getInstance().post(new SessionConnectionInfo(SessionType.Terminal, connection, SessionManager.getInstance().getTerminalSession(connectionId), connectionId));
                    }
                }, 500L);
            }

        });
        return qcPage;
    }

}
