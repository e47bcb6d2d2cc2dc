/*
 * A stateless singleton dialog-button handler: the shared INSTANCE passes the dialog and the
 * button index to TerminalTabsPanel.onDialogCancelClick.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    public static final DialogCancelListener INSTANCE = new DialogCancelListener();

    /**
     * Being private, this makes INSTANCE the only object of the class.
     */
    private DialogCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        TerminalTabsPanel.onDialogCancelClick(dialogInterface, i);
    }
}
