/*
 * Handles item taps in an AdapterView showing color schemes. The adapter, connection, terminal
 * session, terminal view, button and str are captured at construction. On each tap they go, with
 * the AdapterView, tapped view, position i and row id j, to the static
 * TerminalTabsPanel.onThemeItemClick. Nothing is computed here.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.valmenex.terminal.view.TerminalView;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;

public final class ThemeItemClickListener implements AdapterView.OnItemClickListener {
    private final ColorSchemeAdapter colorSchemeAdapter;
    private final Connection connection;
    private final TerminalSession terminalSession;
    private final TerminalView terminalView;
    private final Button button;
    private final String str;

    /**
     * Here str is the last parameter, while ColorSchemeClickListener takes it second, so callers
     * must follow each constructor's own order.
     */
    public ThemeItemClickListener(ColorSchemeAdapter colorSchemeAdapter, Connection connection, TerminalSession terminalSession,
                                  TerminalView terminalView, Button button, String str) {
        this.colorSchemeAdapter = colorSchemeAdapter;
        this.connection = connection;
        this.terminalSession = terminalSession;
        this.terminalView = terminalView;
        this.button = button;
        this.str = str;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // The captured values come first, then the four values Android supplies for the tap, in
        // the order that onItemClick receives them.
        TerminalTabsPanel.onThemeItemClick(this.colorSchemeAdapter, this.connection, this.terminalSession, this.terminalView, this.button, this.str, adapterView, view, i, j);
    }
}
