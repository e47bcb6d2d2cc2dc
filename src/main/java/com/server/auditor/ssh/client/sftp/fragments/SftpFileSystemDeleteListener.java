/*
 * Dialog button listener that passes a stored SftpFileSystemFragment and item list, plus the
 * dialog and the pressed button, to a static SftpFileSystemFragment method.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

import java.util.List;

public final class SftpFileSystemDeleteListener implements DialogInterface.OnClickListener {
    private final SftpFileSystemFragment fragment;
    /**
     * Raw List kept as the same reference the caller passed in, so changes made to it before the
     * click are seen.
     */
    private final List items;

    public SftpFileSystemDeleteListener(SftpFileSystemFragment sftpFileSystemFragment, List list) {
        this.fragment = sftpFileSystemFragment;
        this.items = list;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SftpFileSystemFragment._lambda$YGpjG76CBxhH2pdHtTzK4UHzRL4(this.fragment, this.items, dialogInterface, i);
    }
}
