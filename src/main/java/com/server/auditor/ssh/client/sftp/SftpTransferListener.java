package com.server.auditor.ssh.client.sftp;

/**
 * The callbacks of SftpConnectionListener, which SftpDialogConfirmListener and the transfers take.
 */
public interface SftpTransferListener {
    void onStart();

    void onItem(int total, String curFile, String curPath, long size);

    boolean canCancel(long size);

    void onEnd();

    void onSizeChanged(long sizeFile);
}
