/*
 * Relays each sort-type change from the sort menu helper to a static handler on
 * BaseHostListFragment; the new type itself is not passed along.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import com.server.auditor.ssh.client.utils.sort.SortMenuHelper;

public final class HostListSortTypeListener implements SortMenuHelper.SortTypeListener {
    private final BaseHostListFragment fragment;

    public HostListSortTypeListener(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSortTypeChanged() {
        BaseHostListFragment.onSortOrderChanged(fragment);
    }
}
