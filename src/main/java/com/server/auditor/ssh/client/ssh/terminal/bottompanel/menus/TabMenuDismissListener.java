/*
 * When the tab popup menu is dismissed, the captured panel ttp goes to
 * TerminalTabsPanel.onTabMenuDismiss; nothing else is held.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.widget.PopupWindow;

public final class TabMenuDismissListener implements PopupWindow.OnDismissListener {
    private final TerminalTabsPanel ttp;

    public TabMenuDismissListener(TerminalTabsPanel ttp) {
        this.ttp = ttp;
    }

    @Override
    public final void onDismiss() {
        TerminalTabsPanel.onTabMenuDismiss(this.ttp);
    }
}
