/*
 * Click adapter that hands each clicked breadcrumb view, with the captured fragment, to a static
 * handler on BaseHostListFragment.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.view.View;

public final class GroupPathClickListener implements View.OnClickListener {
    private final BaseHostListFragment fragment;

    public GroupPathClickListener(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        BaseHostListFragment.onGroupPathClicked(fragment, view);
    }
}
