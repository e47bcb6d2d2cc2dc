/*
 * Routes popup menu item clicks to the static HostListFragment.handleMenuItem, together with the
 * fragment stored at construction.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

public final class HostListFragmentMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final HostListFragment fragment;

    public HostListFragmentMenuItemClickListener(HostListFragment hostListFragment) {
        this.fragment = hostListFragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // The boolean is returned as is, and PopupMenu takes it as whether the click was handled.
        return HostListFragment.handleMenuItem(this.fragment, menuItem);
    }
}
