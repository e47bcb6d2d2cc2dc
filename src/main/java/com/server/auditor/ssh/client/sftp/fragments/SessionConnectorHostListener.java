/*
 * Host picker listener that forwards each chosen Host, along with a stored SessionConnector and
 * SftpFileSystemFragment, to a static SessionConnector method.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.models.Host;

public final class SessionConnectorHostListener implements HostListFragment.OnHostChosenListener {
    private final SftpFragment.SessionConnector connector;
    private final SftpFileSystemFragment fragment;

    public SessionConnectorHostListener(SftpFragment.SessionConnector sessionConnector, SftpFileSystemFragment sftpFileSystemFragment) {
        this.connector = sessionConnector;
        this.fragment = sftpFileSystemFragment;
    }

    @Override
    public final void onHostChosen(Host host) {
        // The host chosen at event time goes last, after the two values fixed at construction.
        SftpFragment.SessionConnector._lambda$jn91ac5qYDVNbC_OPitMGmGHEkQ(this.connector, this.fragment, host);
    }
}
