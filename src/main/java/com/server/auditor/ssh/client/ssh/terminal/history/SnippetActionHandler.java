/*
 * Builds the commands side-panel page for a drawer's connection and wires its snippet list and
 * history list to the same action. That action types the snippet's script into the connection's
 * terminal session and then calls the drawer's navigation click listener. Whether a newline
 * follows the script depends on the execute setting that CommandsFragment saves.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.SharedPreferences;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.DrawerSidePanelManager;

public class SnippetActionHandler {
    private void executeSnippet(SnippetItem snippet, DrawerSidePanelManager manager) {
        // A null snippet returns before the navigation listener is called.
        if (snippet == null) return;
        TerminalSession session = SessionManager.getInstance().getTerminalSession(manager.getConnectionId());
        SharedPreferences preferences = AppComponent.getInstance().getPreferences();
        if (session != null) {
            if (preferences.getBoolean("key_sidepanel_command_execute", true)) {
                // The added newline submits the command; without it the text is only typed at the
                // prompt.
                session.sendText(snippet.getScript() + "\n");
            } else {
                session.sendText(snippet.getScript());
            }
        }
        // Runs even when no session is found, and passes a null view.
        manager.getNavigationClickListener().onClick(null);
    }

    public SidePanelPage createPanel(DrawerSidePanelManager manager) {
        TerminalSession session = SessionManager.getInstance().getTerminalSession(manager.getConnectionId());
        ActiveConnection connection = SessionManager.getInstance().getActiveConnection(manager.getConnectionId());
        CommandsFragment fragment = new CommandsFragment();
        // Without a terminal session the fragment gets neither history nor connection type, so
        // updateTabs leaves its tabs unchanged.
        if (session != null) {
            fragment.setHistory(connection.getHistoryCommands());
            fragment.setConnectionType(manager.getConnection().getType());
        }
        fragment.setExecuteListener(snippet -> executeSnippet(snippet, manager));
        fragment.setRunListener(snippet -> executeSnippet(snippet, manager));
        return fragment;
    }
}
