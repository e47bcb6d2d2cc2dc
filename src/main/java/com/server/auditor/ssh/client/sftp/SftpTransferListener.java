package com.server.auditor.ssh.client.sftp;

/**
 * Passed via SftpDialogConfirmListener to SftpFileActionsDialog.retryTransfer.
 */
public interface SftpTransferListener {
    void onStart();

    void onItem(int total, String curFile, String curPath, long size);

    boolean canCancel(long size);

    void onEnd();

    void onSizeChanged(long sizeFile);
}
