/*
 * Lifecycle Observer that casts each changed value to Boolean and passes it, with the stored
 * HistoryFragment, to HistoryFragment._lambda$UI6_IRpDO6SzgoBisi9scko6OKc.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.arch.lifecycle.Observer;

public final class _$$Lambda$f$UI6_IRpDO6SzgoBisi9scko6OKc implements Observer {
    private final HistoryFragment f$0;

    public _$$Lambda$f$UI6_IRpDO6SzgoBisi9scko6OKc(HistoryFragment historyFragment) {
        this.f$0 = historyFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        HistoryFragment._lambda$UI6_IRpDO6SzgoBisi9scko6OKc(this.f$0, (Boolean) obj);
    }
}
