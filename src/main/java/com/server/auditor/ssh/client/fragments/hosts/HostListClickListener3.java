package com.server.auditor.ssh.client.fragments.hosts;

/**
 * Passes the click on to a static method of BaseHostListFragment with the captured fragment.
 */
public final class HostListClickListener3 implements BaseHostListFragment.ActionClickListener {
    private final BaseHostListFragment fragment;

    public HostListClickListener3(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick() {
        BaseHostListFragment._lambda$xVx2DK04Csv1E88DoE5FGgWfm9M(fragment);
    }
}
