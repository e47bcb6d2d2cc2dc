/*
 * Handles a button press in the rename dialog. The panel ttp, an EditText and a connection are
 * captured at construction. On a press they go, with the dialog and button index, to
 * TerminalTabsPanel.onRenameSessionClick.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.content.DialogInterface;
import android.widget.EditText;

import com.server.auditor.ssh.client.models.connections.Connection;

public final class RenameSessionClickListener implements DialogInterface.OnClickListener {
    private final TerminalTabsPanel ttp;
    private final EditText editText;
    private final Connection connection;

    public RenameSessionClickListener(TerminalTabsPanel ttp, EditText editText, Connection connection) {
        this.ttp = ttp;
        this.editText = editText;
        this.connection = connection;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Nothing is read from the EditText here; the field object itself is passed on.
        TerminalTabsPanel.onRenameSessionClick(this.ttp, this.editText, this.connection, dialogInterface, i);
    }
}
