/*
 * Adapts a lifecycle Observer to a second static SyncPanelViewHolder handler, passing the held
 * view holder and the value cast to Boolean; other types fail the cast.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

public final class SyncPanelChangeListenerB implements Observer {
    private final SyncPanelViewHolder viewHolder;

    public SyncPanelChangeListenerB(SyncPanelViewHolder syncPanelViewHolder) {
        this.viewHolder = syncPanelViewHolder;
    }

    @Override
    public final void onChanged(Object obj) {
        SyncPanelViewHolder._lambda$cjB19dwhe3R8PsrxXCSnYcGlUFc(this.viewHolder, (Boolean) obj);
    }
}
