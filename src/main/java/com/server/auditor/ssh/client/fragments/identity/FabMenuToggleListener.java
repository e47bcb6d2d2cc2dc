/*
 * Adapts a FloatingActionMenu toggle callback into FabMenuButtons code: each open or close passes
 * the stored FabMenuButtons instance and the opened flag to a static FabMenuButtons helper.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.github.clans.fab.FloatingActionMenu;

public final /* synthetic */ class FabMenuToggleListener implements FloatingActionMenu.OnMenuToggleListener {
    /**
     * Bound once at construction and final, so one listener always reports to the same
     * FabMenuButtons instance.
     */
    private final /* synthetic */ FabMenuButtons f$0;

    public /* synthetic */ FabMenuToggleListener(FabMenuButtons fabMenuButtons) {
        this.f$0 = fabMenuButtons;
    }

    @Override // com.github.clans.fab.FloatingActionMenu.OnMenuToggleListener
    public final void onMenuToggle(boolean opened) {
        FabMenuButtons._lambda$dG754AdZa0H9UVuqwuHyHj03yZ0(this.f$0, opened);
    }
}
