/*
 * Action adapter that forwards its click to BaseHostListFragment.onQuickConnectMenuClicked for the
 * captured fragment.
 */
package com.server.auditor.ssh.client.fragments.hosts;

public final class QuickConnectMenuClickListener implements BaseHostListFragment.ActionClickListener {
    private final BaseHostListFragment fragment;

    public QuickConnectMenuClickListener(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick() {
        BaseHostListFragment.onQuickConnectMenuClicked(fragment);
    }
}
