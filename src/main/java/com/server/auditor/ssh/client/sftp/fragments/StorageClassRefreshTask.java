/*
 * Re-lists the fragment's directory in its hidden-files mode and shows the refresh spinner;
 * StorageClassResultHandler posts it to the UI thread.
 */
package com.server.auditor.ssh.client.sftp.fragments;

class StorageClassRefreshTask implements Runnable {

    final StorageClassResultHandler callback;

    StorageClassRefreshTask(final StorageClassResultHandler callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.sftpManager.ls(callback.fragment.hiddenFilesMode);
        callback.fragment.swipeRefreshLayout.setRefreshing(true);
    }
}
