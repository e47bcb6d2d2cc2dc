/*
 * Adapts a lifecycle Observer to a fourth static SyncPanelViewHolder handler, passing the held
 * view holder and the value cast to Boolean; other types fail the cast.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

public final class SyncPanelChangeListenerD implements Observer {
    private final SyncPanelViewHolder viewHolder;

    public SyncPanelChangeListenerD(SyncPanelViewHolder syncPanelViewHolder) {
        this.viewHolder = syncPanelViewHolder;
    }

    @Override
    public final void onChanged(Object obj) {
        SyncPanelViewHolder._lambda$tAymKRHXTyj_yQx82wGxEABrVpg(this.viewHolder, (Boolean) obj);
    }
}
