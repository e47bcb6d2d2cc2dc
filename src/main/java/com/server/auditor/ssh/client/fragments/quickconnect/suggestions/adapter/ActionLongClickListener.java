/*
 * Long-click listener for an action row that forwards to SuggestionsAdapter.handleActionLongClick
 * and returns its result, which tells the view system whether the long press was consumed.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestions.adapter;

import android.view.View;

public final class ActionLongClickListener implements View.OnLongClickListener {
    private final SuggestionsAdapter adapter;
    private final SuggestionsAdapter.ActionHolder holder;

    public ActionLongClickListener(SuggestionsAdapter adapter, SuggestionsAdapter.ActionHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View view) {
        return adapter.handleActionLongClick(holder, view);
    }
}
