/*
 * Swipe-refresh listener that turns each refresh gesture into a call to
 * HistoryFragment._lambda$Ub05k2mPir29RI23q01s52bVuYk with the stored fragment.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.support.v4.widget.SwipeRefreshLayout;

public final class _$$Lambda$f$Ub05k2mPir29RI23q01s52bVuYk implements SwipeRefreshLayout.OnRefreshListener {
    private final HistoryFragment f$0;

    public _$$Lambda$f$Ub05k2mPir29RI23q01s52bVuYk(HistoryFragment historyFragment) {
        this.f$0 = historyFragment;
    }

    @Override
    public final void onRefresh() {
        HistoryFragment._lambda$Ub05k2mPir29RI23q01s52bVuYk(this.f$0);
    }
}
