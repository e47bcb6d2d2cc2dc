/*
 * Swipe-to-refresh listener that sends each refresh gesture to a static SftpFileSystemFragment
 * method, using the fragment stored at construction.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.support.v4.widget.SwipeRefreshLayout;

public final class SftpFileSystemRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SftpFileSystemFragment fragment;

    public SftpFileSystemRefreshListener(SftpFileSystemFragment sftpFileSystemFragment) {
        this.fragment = sftpFileSystemFragment;
    }

    @Override
    public final void onRefresh() {
        // onRefresh has no arguments, so the stored fragment is the only value passed on.
        SftpFileSystemFragment._lambda$VBzqqlgawR0dFtt9X6iFGyp5JCM(this.fragment);
    }
}
