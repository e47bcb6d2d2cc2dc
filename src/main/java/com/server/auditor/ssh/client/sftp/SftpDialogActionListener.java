/*
 * Routes a dialog click to SftpTransferController.onEditorSelected, passing the fragment, path and
 * view captured at construction along with the dialog and the clicked item index, so the
 * controller decides what the choice does.
 */
package com.server.auditor.ssh.client.sftp;

import android.content.DialogInterface;
import android.view.View;

import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;

public final class SftpDialogActionListener implements DialogInterface.OnClickListener {

    private final SftpTransferController owner;
    private final SftpFileSystemFragment fragment;
    private final String path;
    private final View view;

    public SftpDialogActionListener(SftpTransferController owner, SftpFileSystemFragment fragment, String path, View view) {
        this.owner = owner;
        this.fragment = fragment;
        this.path = path;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.onEditorSelected(fragment, path, view, dialogInterface, i);
    }
}
