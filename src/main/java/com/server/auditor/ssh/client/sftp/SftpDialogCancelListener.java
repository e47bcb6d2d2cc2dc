/*
 * Forwards cancelling a dialog to SftpFileActionsDialog.dismissProgressDialog, passing along the
 * cancelled dialog.
 */
package com.server.auditor.ssh.client.sftp;

import android.content.DialogInterface;

public final class SftpDialogCancelListener implements DialogInterface.OnCancelListener {

    private final SftpFileActionsDialog owner;

    public SftpDialogCancelListener(SftpFileActionsDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        owner.dismissProgressDialog(dialogInterface);
    }
}
