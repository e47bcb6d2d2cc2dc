/*
 * Forwards each open or close of the floating action menu, with the captured fragment and the new
 * opened state, to a static handler on BaseHostListFragment.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import com.github.clans.fab.FloatingActionMenu;

public final class HostListMenuToggleListener implements FloatingActionMenu.OnMenuToggleListener {
    private final BaseHostListFragment fragment;

    public HostListMenuToggleListener(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMenuToggle(boolean opened) {
        BaseHostListFragment.onAddMenuToggled(fragment, opened);
    }
}
