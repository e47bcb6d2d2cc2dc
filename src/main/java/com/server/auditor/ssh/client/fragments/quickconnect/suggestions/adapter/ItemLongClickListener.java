/*
 * Long-click listener for an item row that forwards to SuggestionsAdapter.handleItemLongClick and
 * returns its result, so a false result lets the press continue as unhandled.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestions.adapter;

import android.view.View;

public final class ItemLongClickListener implements View.OnLongClickListener {
    private final SuggestionsAdapter adapter;
    private final SuggestionsAdapter.ItemHolder holder;

    public ItemLongClickListener(SuggestionsAdapter adapter, SuggestionsAdapter.ItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View view) {
        return adapter.handleItemLongClick(holder, view);
    }
}
