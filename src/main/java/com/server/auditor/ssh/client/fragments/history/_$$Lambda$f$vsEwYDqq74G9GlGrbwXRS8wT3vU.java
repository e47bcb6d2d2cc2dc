/*
 * Click listener that passes each clicked view, with the stored HistoryFragment, to
 * HistoryFragment._lambda$vsEwYDqq74G9GlGrbwXRS8wT3vU.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.view.View;

public final class _$$Lambda$f$vsEwYDqq74G9GlGrbwXRS8wT3vU implements View.OnClickListener {
    private final HistoryFragment f$0;

    public _$$Lambda$f$vsEwYDqq74G9GlGrbwXRS8wT3vU(HistoryFragment historyFragment) {
        this.f$0 = historyFragment;
    }

    @Override
    public final void onClick(View view) {
        HistoryFragment._lambda$vsEwYDqq74G9GlGrbwXRS8wT3vU(this.f$0, view);
    }
}
