package com.server.auditor.ssh.client.sftp;

/**
 * Outcome of connecting a file pane to a session.
 */
public interface SftpConnectListener {

    /**
     * The session was lost; the pane falls back to the local file system.
     */
    void onUiStart();

    void onSessionReady(AbstractSftpManager session);

    void onSessionError(String error);
}
