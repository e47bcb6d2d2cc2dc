/*
 * Refreshes the list each time the sort type changes by calling refreshItems on the FabMenuButtons
 * instance stored at construction.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.utils.sort.SortMenuHelper;

public final /* synthetic */ class SortTypeChangedListener implements SortMenuHelper.SortTypeListener {
    private final /* synthetic */ FabMenuButtons f$0;

    public /* synthetic */ SortTypeChangedListener(FabMenuButtons fabMenuButtons) {
        this.f$0 = fabMenuButtons;
    }

    @Override // com.server.auditor.ssh.client.utils.sort.SortMenuHelper.SortTypeListener
    public final void onSortTypeChanged() {
        // Calls the instance method directly rather than a static helper, so refreshItems has to
        // stay visible to this class.
        this.f$0.refreshItems();
    }
}
