/*
 * Listener for HostGridController that, once a GridLayoutManager has been set up, passes that
 * manager and the stored HistoryFragment to HistoryFragment._lambda$bp8y_3W8t6idZJpwlUjRxpSiW14 so
 * the fragment can act on it.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.support.v7.widget.GridLayoutManager;

import com.server.auditor.ssh.client.fragments.HostGridController;

public final class _$$Lambda$f$bp8y_3W8t6idZJpwlUjRxpSiW14 implements HostGridController.OnLayoutManagerInitiatedListener {
    private final HistoryFragment f$0;

    public _$$Lambda$f$bp8y_3W8t6idZJpwlUjRxpSiW14(HistoryFragment historyFragment) {
        this.f$0 = historyFragment;
    }

    @Override
    public final void onLayoutManagerInitiated(GridLayoutManager gridLayoutManager) {
        HistoryFragment._lambda$bp8y_3W8t6idZJpwlUjRxpSiW14(this.f$0, gridLayoutManager);
    }
}
