/*
 * Handles a click on a color-scheme control. The adapter, str, connection, terminal session,
 * terminal view and button are captured once at construction. Each click passes them, along with
 * the clicked view, to the static TerminalTabsPanel.onColorSchemeClick. The class holds no logic
 * of its own, and its fields are final, so every click reuses the same objects.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.view.View;
import android.widget.Button;

import com.valmenex.terminal.view.TerminalView;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;

public final class ColorSchemeClickListener implements View.OnClickListener {
    private final ColorSchemeAdapter colorSchemeAdapter;
    private final String str;
    private final Connection connection;
    private final TerminalSession terminalSession;
    private final TerminalView terminalView;
    private final Button button;

    /**
     * No argument is checked here, so a null is only passed on when a click arrives.
     */
    public ColorSchemeClickListener(ColorSchemeAdapter colorSchemeAdapter, String str, Connection connection, TerminalSession terminalSession,
                                    TerminalView terminalView, Button button) {
        this.colorSchemeAdapter = colorSchemeAdapter;
        this.str = str;
        this.connection = connection;
        this.terminalSession = terminalSession;
        this.terminalView = terminalView;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The captured button and the clicked view are both Views, so swapping them would still
        // compile; keep this argument order.
        TerminalTabsPanel.onColorSchemeClick(this.colorSchemeAdapter, this.str, this.connection, this.terminalSession, this.terminalView, this.button, view);
    }
}
