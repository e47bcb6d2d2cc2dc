/*
 * Cancel listener for a LoadingFragment that sends its SessionConnector, Connection and
 * SftpFileSystemFragment to a static SessionConnector method when the user cancels loading.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.dialogs.LoadingFragment;

public final class SessionConnectorCancelListener implements LoadingFragment.CancelListener {
    private final SftpFragment.SessionConnector connector;
    private final Connection connection;
    private final SftpFileSystemFragment fragment;

    public SessionConnectorCancelListener(SftpFragment.SessionConnector sessionConnector, Connection connection, SftpFileSystemFragment sftpFileSystemFragment) {
        this.connector = sessionConnector;
        this.connection = connection;
        this.fragment = sftpFileSystemFragment;
    }

    @Override
    public final void onCancel() {
        // Passes the connection captured at construction, not one looked up when the cancel
        // happens, in the order connector, connection, fragment.
        SftpFragment.SessionConnector._lambda$qs2gbizuJq9ItGg5AddEuFTvT_A(this.connector, this.connection, this.fragment);
    }
}
