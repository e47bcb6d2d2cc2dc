/*
 * Click adapter that passes the clicked view and the captured fragment to BaseHostListFragment's
 * static search-hint handler.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.view.View;

public final class SearchHintClickListener implements View.OnClickListener {
    private final BaseHostListFragment fragment;

    public SearchHintClickListener(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        BaseHostListFragment.onSearchHintClicked(fragment, view);
    }
}
