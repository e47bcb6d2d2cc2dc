/*
 * Builds the SFTP side-panel page as a CommandSftpFragment whose left side is set to the manager's
 * connection, read when the page is created.
 */
package com.server.auditor.ssh.client.ssh.terminal.sftp;

import com.server.auditor.ssh.client.sftp.fragments.CommandSftpFragment;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.DrawerSidePanelManager;

public class SftpPanelFactory {

    public SidePanelPage createPanel(DrawerSidePanelManager manager) {
        CommandSftpFragment fragment = new CommandSftpFragment();
        fragment.setLeftConnection(manager.getConnection());
        return fragment;
    }
}
