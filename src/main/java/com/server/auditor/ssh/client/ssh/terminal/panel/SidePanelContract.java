/*
 * Contract for a side panel with Snippets, Sftp and QC tabs, covering page creation, attachment
 * and release.
 */
package com.server.auditor.ssh.client.ssh.terminal.panel;

import android.view.View;
import android.view.ViewGroup;

public interface SidePanelContract {

    enum SidePanelTab {
        Snippets,
        Sftp,
        QC
    }

    SidePanelTab getCurrentTab();
    SidePanelPage createPage(SidePanelTab panelTab);
    void attachPage(ViewGroup containerId, View pageView);
    void release();

}
