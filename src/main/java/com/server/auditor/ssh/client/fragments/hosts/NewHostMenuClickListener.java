/*
 * Action adapter that forwards its click to BaseHostListFragment.onNewHostMenuClicked for the
 * captured fragment.
 */
package com.server.auditor.ssh.client.fragments.hosts;

public final class NewHostMenuClickListener implements BaseHostListFragment.ActionClickListener {
    private final BaseHostListFragment fragment;

    public NewHostMenuClickListener(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick() {
        BaseHostListFragment.onNewHostMenuClicked(fragment);
    }
}
