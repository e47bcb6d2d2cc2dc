/*
 * Adapts a lifecycle Observer to a third static SyncPanelViewHolder handler, passing the held view
 * holder and the value cast to Boolean; other types fail the cast.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

public final class SyncPanelChangeListenerC implements Observer {
    private final SyncPanelViewHolder viewHolder;

    public SyncPanelChangeListenerC(SyncPanelViewHolder syncPanelViewHolder) {
        this.viewHolder = syncPanelViewHolder;
    }

    @Override
    public final void onChanged(Object obj) {
        SyncPanelViewHolder._lambda$qsD59xF8lCAEHd2IRogttcXOZXw(this.viewHolder, (Boolean) obj);
    }
}
