/*
 * Click listener for an item row that hands the holder and view to
 * SuggestionsAdapter.handleItemClick, so the adapter holds the click handling.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestions.adapter;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    private final SuggestionsAdapter adapter;
    private final SuggestionsAdapter.ItemHolder holder;

    public ItemClickListener(SuggestionsAdapter adapter, SuggestionsAdapter.ItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        adapter.handleItemClick(holder, view);
    }
}
