package com.server.auditor.ssh.client.sftp;

/**
 * Progress of a file transfer between two file-system sessions.
 */
public interface SftpConnectionListener {

    /**
     * The user asked to stop the transfer.
     */
    void onStart();

    /**
     * A file starts: operation type, source and destination path, and its size in bytes.
     */
    void onItem(int operation, String sourcePath, String destinationPath, long size);

    /**
     * Total size of everything to transfer.
     */
    void onSizeChanged(long size);

    /**
     * A chunk of the given size was sent; returning false stops the transfer.
     */
    boolean canCancel(long size);

    /**
     * A file finished.
     */
    default void endFile() {
    }

    /**
     * The whole transfer finished.
     */
    void onEnd();
}
