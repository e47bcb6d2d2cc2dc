/*
 * Turns a dialog click into a call to SftpFileActionsDialog.retryTransfer, passing the fragment,
 * file list, parent path and connection listener captured at construction, plus the dialog and
 * clicked button index. The raw file list is stored by reference, not copied.
 */
package com.server.auditor.ssh.client.sftp;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;

import java.util.List;

public final class SftpDialogConfirmListener implements DialogInterface.OnClickListener {

    private final SftpFileActionsDialog owner;
    private final SftpFileSystemFragment fragment;
    private final List files;
    private final String path;
    private final SftpConnectionListener listener;

    public SftpDialogConfirmListener(SftpFileActionsDialog owner, SftpFileSystemFragment fragment, List files, String parentPath, SftpConnectionListener listener) {
        this.owner = owner;
        this.fragment = fragment;
        this.files = files;
        this.path = parentPath;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.retryTransfer(fragment, files, path, listener, dialogInterface, i);
    }
}
