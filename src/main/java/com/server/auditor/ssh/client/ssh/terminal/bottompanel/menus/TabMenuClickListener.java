/*
 * Handles a click on a tab's menu control. The panel ttp, the int i and a view are captured at
 * construction and sent to TerminalTabsPanel.onTabMenuClick.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.view.View;

public final class TabMenuClickListener implements View.OnClickListener {
    private final TerminalTabsPanel ttp;
    private final int i;
    private final View view;

    public TabMenuClickListener(TerminalTabsPanel ttp, int i, View view) {
        this.ttp = ttp;
        this.i = i;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // Both views are passed: this.view is the captured one, while view is the clicked one that
        // shadows the field name.
        TerminalTabsPanel.onTabMenuClick(this.ttp, this.i, this.view, view);
    }
}
