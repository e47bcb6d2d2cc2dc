/*
 * Connects the menu adapter's item callback to TerminalTabsPanel.onTabMenuItemClick. At
 * construction it captures ttp, i, a TerminalFragment and i2. On each tap it adds the position
 * that TerminalMenuAdapter reports.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import com.server.auditor.ssh.client.ssh.terminal.TerminalFragment;

public final class TabMenuItemClickListener implements TerminalMenuAdapter.ItemClickListener {
    private final TerminalTabsPanel ttp;
    private final int i;
    private final TerminalFragment terminalFragment;
    private final int i2;

    public TabMenuItemClickListener(TerminalTabsPanel ttp, int i, TerminalFragment terminalFragment, int i2) {
        this.ttp = ttp;
        this.i = i;
        this.terminalFragment = terminalFragment;
        this.i2 = i2;
    }

    @Override
    public final void onItemClick(int position) {
        // When the callback comes from TerminalMenuAdapter, position is 0 to 3, in the adapter's
        // fixed order, and it is passed last.
        TerminalTabsPanel.onTabMenuItemClick(this.ttp, this.i, this.terminalFragment, this.i2, position);
    }
}
