/*
 * Adapts a cancel listener to a dialog button click: each click passes the stored listener, the
 * dialog and the button index to SftpDialogs.dispatchCancel.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.content.DialogInterface;

public final class DispatchCancelClickListener implements DialogInterface.OnClickListener {
    private final DialogInterface.OnCancelListener listener;

    public DispatchCancelClickListener(DialogInterface.OnCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
       SftpDialogs.dispatchCancel(this.listener, dialog, which );
    }
}
