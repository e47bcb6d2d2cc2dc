package com.server.auditor.ssh.client.fragments.hosts;

import android.view.View;

/**
 * Forwards view clicks, with the clicked view, to a static method of BaseHostListFragment.
 */
public final class HostListViewClickListener2 implements View.OnClickListener {
    private final BaseHostListFragment fragment;

    public HostListViewClickListener2(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        BaseHostListFragment._lambda$bseNlAI_i4rwyGGYWXokJ6b8tUk(fragment, view);
    }
}
