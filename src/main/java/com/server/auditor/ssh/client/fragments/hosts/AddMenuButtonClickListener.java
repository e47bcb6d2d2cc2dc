/*
 * Click adapter that forwards each view click, together with the captured fragment and action
 * listener, to a static handler on BaseHostListFragment, which decides what the add button does.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.view.View;

public final class AddMenuButtonClickListener implements View.OnClickListener {
    private final BaseHostListFragment fragment;
    private final BaseHostListFragment.ActionClickListener listener;

    public AddMenuButtonClickListener(BaseHostListFragment fragment, BaseHostListFragment.ActionClickListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        BaseHostListFragment.onAddMenuButtonClicked(fragment, listener, view);
    }
}
