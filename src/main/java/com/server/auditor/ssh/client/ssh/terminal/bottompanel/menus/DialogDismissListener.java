/*
 * A stateless singleton dialog-button handler: the shared INSTANCE passes the dialog and the
 * button index to TerminalTabsPanel.onDialogDismissClick.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public static final DialogDismissListener INSTANCE = new DialogDismissListener();

    /**
     * Being private, this makes INSTANCE the only object of the class.
     */
    private DialogDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        TerminalTabsPanel.onDialogDismissClick(dialogInterface, i);
    }
}
