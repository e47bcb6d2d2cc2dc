/*
 * Forwards each click to a static SyncPanelViewHolder handler, passing the view holder given at
 * construction together with the clicked view.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

public final class SyncPanelClickListenerA implements View.OnClickListener {
    private final SyncPanelViewHolder viewHolder;

    public SyncPanelClickListenerA(SyncPanelViewHolder syncPanelViewHolder) {
        this.viewHolder = syncPanelViewHolder;
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder._lambda$3sqwfNvo1EvXlPTJ7jetw7QItLU(this.viewHolder, view);
    }
}
