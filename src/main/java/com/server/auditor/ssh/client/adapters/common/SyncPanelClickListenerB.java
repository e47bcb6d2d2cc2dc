/*
 * Forwards each click to another static SyncPanelViewHolder handler, passing the view holder given
 * at construction together with the clicked view.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

public final class SyncPanelClickListenerB implements View.OnClickListener {
    private final SyncPanelViewHolder viewHolder;

    public SyncPanelClickListenerB(SyncPanelViewHolder syncPanelViewHolder) {
        this.viewHolder = syncPanelViewHolder;
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder._lambda$KbUh1zGjWpSeh_4apWSk5xF9S1o(this.viewHolder, view);
    }
}
