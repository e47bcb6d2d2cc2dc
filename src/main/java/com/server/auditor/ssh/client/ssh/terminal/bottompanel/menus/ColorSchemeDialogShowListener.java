/*
 * Handles the show event of a color-scheme dialog. The adapter, str, connection, terminal session,
 * terminal view and grid view are captured once at construction. When the dialog is shown, they
 * and the dialog itself go to the static TerminalTabsPanel.onColorSchemeDialogShow. No state
 * changes after construction.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.content.DialogInterface;
import android.widget.GridView;

import com.valmenex.terminal.view.TerminalView;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;

public final class ColorSchemeDialogShowListener implements DialogInterface.OnShowListener {
    private final ColorSchemeAdapter colorSchemeAdapter;
    private final String str;
    private final Connection connection;
    private final TerminalSession terminalSession;
    private final TerminalView terminalView;
    private final GridView gridView;

    /**
     * Arguments are stored as given, with no checks; the grid view is the last parameter here,
     * where ColorSchemeClickListener takes a button.
     */
    public ColorSchemeDialogShowListener(ColorSchemeAdapter colorSchemeAdapter, String str, Connection connection,
                                         TerminalSession terminalSession, TerminalView terminalView, GridView gridView) {
        this.colorSchemeAdapter = colorSchemeAdapter;
        this.str = str;
        this.connection = connection;
        this.terminalSession = terminalSession;
        this.terminalView = terminalView;
        this.gridView = gridView;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The dialog that fired the event goes last, after every captured value.
        TerminalTabsPanel.onColorSchemeDialogShow(this.colorSchemeAdapter, this.str, this.connection, this.terminalSession, this.terminalView, this.gridView, dialogInterface);
    }
}
