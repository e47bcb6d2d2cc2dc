/*
 * View click listener that forwards each click on a view, together with the stored
 * SftpFileSystemFragment, to a static SftpFileSystemFragment method.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.view.View;

public final class SftpFileSystemClickListener implements View.OnClickListener {
    private final SftpFileSystemFragment fragment;

    public SftpFileSystemClickListener(SftpFileSystemFragment sftpFileSystemFragment) {
        this.fragment = sftpFileSystemFragment;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed through, so one listener can serve several views.
        SftpFileSystemFragment._lambda$9yPLH6Psnpzb2eUKnDl7fW1Mlig(this.fragment, view);
    }
}
