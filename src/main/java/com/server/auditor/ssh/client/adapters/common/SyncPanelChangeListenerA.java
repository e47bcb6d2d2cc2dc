/*
 * Adapts a lifecycle Observer to a static SyncPanelViewHolder handler, passing the held view
 * holder and the value cast to Boolean; other value types fail the cast.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

public final class SyncPanelChangeListenerA implements Observer {
    private final SyncPanelViewHolder viewHolder;

    public SyncPanelChangeListenerA(SyncPanelViewHolder syncPanelViewHolder) {
        this.viewHolder = syncPanelViewHolder;
    }

    @Override
    public final void onChanged(Object obj) {
        SyncPanelViewHolder._lambda$BBjlAdQ_XDdcLEaJ4OFqxoS32xg(this.viewHolder, (Boolean) obj);
    }
}
