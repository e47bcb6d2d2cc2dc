/*
 * Runnable that holds a HistoryFragment and the HistoryUpdatedEvent given at construction, and
 * passes both to HistoryFragment._lambda$iT2uDpSyFc_fqWnXud_qaxpcDL0 each time it runs.
 */
package com.server.auditor.ssh.client.fragments.history;

public final class _$$Lambda$f$iT2uDpSyFc_fqWnXud_qaxpcDL0 implements Runnable {
    private final HistoryFragment f$0;
    private final HistoryUpdatedEvent f$1;

    public _$$Lambda$f$iT2uDpSyFc_fqWnXud_qaxpcDL0(HistoryFragment historyFragment, HistoryUpdatedEvent historyUpdatedEvent) {
        this.f$0 = historyFragment;
        this.f$1 = historyUpdatedEvent;
    }

    @Override
    public final void run() {
        HistoryFragment._lambda$iT2uDpSyFc_fqWnXud_qaxpcDL0(this.f$0, this.f$1);
    }
}
