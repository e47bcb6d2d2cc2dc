package com.server.auditor.ssh.client.fragments.hosts;

/**
 * Passes the click on to a static method of BaseHostListFragment with the captured fragment.
 */
public final class HostListClickListener2 implements BaseHostListFragment.ActionClickListener {
    private final BaseHostListFragment fragment;

    public HostListClickListener2(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick() {
        BaseHostListFragment._lambda$g_px_PyDcfapLDXaBJ228tjRxgk(fragment);
    }
}
