/*
 * Action adapter that forwards its click to BaseHostListFragment.onNewGroupMenuClicked for the
 * captured fragment.
 */
package com.server.auditor.ssh.client.fragments.hosts;

public final class NewGroupMenuClickListener implements BaseHostListFragment.ActionClickListener {
    private final BaseHostListFragment fragment;

    public NewGroupMenuClickListener(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick() {
        BaseHostListFragment.onNewGroupMenuClicked(fragment);
    }
}
