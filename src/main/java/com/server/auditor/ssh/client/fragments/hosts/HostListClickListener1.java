package com.server.auditor.ssh.client.fragments.hosts;

/**
 * Passes the click on to a static method of BaseHostListFragment with the captured fragment.
 */
public final class HostListClickListener1 implements BaseHostListFragment.ActionClickListener {
    private final BaseHostListFragment fragment;

    public HostListClickListener1(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick() {
        BaseHostListFragment._lambda$0bm5cmxABuSimXtNR9j1ZJk5yu0(fragment);
    }
}
