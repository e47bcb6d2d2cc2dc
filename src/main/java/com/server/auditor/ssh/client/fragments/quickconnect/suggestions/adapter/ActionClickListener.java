/*
 * Click listener for an action row that passes the click and the row's holder to
 * SuggestionsAdapter.handleActionClick, keeping the click logic in the adapter.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestions.adapter;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    private final SuggestionsAdapter adapter;
    private final SuggestionsAdapter.ActionHolder holder;

    public ActionClickListener(SuggestionsAdapter adapter, SuggestionsAdapter.ActionHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        adapter.handleActionClick(holder, view);
    }
}
