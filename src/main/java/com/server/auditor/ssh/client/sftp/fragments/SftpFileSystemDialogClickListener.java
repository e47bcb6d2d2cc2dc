/*
 * Dialog button listener that passes a stored SftpFileSystemFragment and EditText, plus the dialog
 * and the pressed button, to a static SftpFileSystemFragment method.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;
import android.widget.EditText;

public final class SftpFileSystemDialogClickListener implements DialogInterface.OnClickListener {
    private final SftpFileSystemFragment fragment;
    private final EditText editText;

    public SftpFileSystemDialogClickListener(SftpFileSystemFragment sftpFileSystemFragment, EditText editText) {
        this.fragment = sftpFileSystemFragment;
        this.editText = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The EditText is the one fixed at construction; its contents are whatever they are when
        // the button is pressed.
        SftpFileSystemFragment._lambda$D_WsumXtDiUpMlhfGe4pDbcuHQQ(this.fragment, this.editText, dialogInterface, i);
    }
}
