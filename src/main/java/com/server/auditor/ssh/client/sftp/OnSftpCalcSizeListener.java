package com.server.auditor.ssh.client.sftp;

/**
 * Receives the total size in bytes of the files a transfer would copy.
 */
public interface OnSftpCalcSizeListener {
    void onSizeCalculated(long size);
}
