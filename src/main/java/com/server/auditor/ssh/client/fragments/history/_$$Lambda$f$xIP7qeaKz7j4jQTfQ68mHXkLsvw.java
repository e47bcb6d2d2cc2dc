/*
 * Dialog button listener that passes the dialog and the received int, with the stored
 * HistoryFragment, to HistoryFragment._lambda$xIP7qeaKz7j4jQTfQ68mHXkLsvw.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.content.DialogInterface;

public final class _$$Lambda$f$xIP7qeaKz7j4jQTfQ68mHXkLsvw implements DialogInterface.OnClickListener {
    private final HistoryFragment f$0;

    public _$$Lambda$f$xIP7qeaKz7j4jQTfQ68mHXkLsvw(HistoryFragment historyFragment) {
        this.f$0 = historyFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        HistoryFragment._lambda$xIP7qeaKz7j4jQTfQ68mHXkLsvw(this.f$0, dialogInterface, i);
    }
}
