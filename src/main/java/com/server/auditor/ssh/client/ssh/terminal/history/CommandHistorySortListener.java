/*
 * Forwards sort-type change notifications from the sort menu to the wrapped command-history
 * fragment through that fragment's static dispatch method.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import com.server.auditor.ssh.client.utils.sort.SortMenuHelper;

public final class CommandHistorySortListener implements SortMenuHelper.SortTypeListener {
    private final CommandHistoryFragment fragment;

    public CommandHistorySortListener(CommandHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSortTypeChanged() {
        CommandHistoryFragment.dispatchSortTypeChanged(fragment);
    }
}
