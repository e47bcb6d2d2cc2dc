/*
 * Click listener that holds one HistoryDetailsFragment and hands every click, with the clicked
 * view, to HistoryDetailsFragment._lambda$2I2JAv_zc9mYIkm6ofS9FN5knY8.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.view.View;

public final class _$$Lambda$d$2I2JAv_zc9mYIkm6ofS9FN5knY8 implements View.OnClickListener {
    private final HistoryDetailsFragment f$0;

    public _$$Lambda$d$2I2JAv_zc9mYIkm6ofS9FN5knY8(HistoryDetailsFragment historyDetailsFragment) {
        this.f$0 = historyDetailsFragment;
    }

    @Override
    public final void onClick(View view) {
        HistoryDetailsFragment._lambda$2I2JAv_zc9mYIkm6ofS9FN5knY8(this.f$0, view);
    }
}
