/*
 * Function1 that holds a HistoryFragment and a long array, which is kept by reference, not copied.
 * It passes both, with its argument cast to Boolean, to
 * HistoryFragment._lambda$SqjOqBt6oZhuiwITuY0_PLp_p1k.
 */
package com.server.auditor.ssh.client.fragments.history;

public final class _$$Lambda$f$SqjOqBt6oZhuiwITuY0_PLp_p1k implements kotlin.jvm.functions.Function1 {
    private final HistoryFragment f$0;
    private final long[] f$1;

    public _$$Lambda$f$SqjOqBt6oZhuiwITuY0_PLp_p1k(HistoryFragment historyFragment, long[] jArr) {
        this.f$0 = historyFragment;
        this.f$1 = jArr;
    }

    @Override
    public final Object invoke(Object obj) {
        return HistoryFragment._lambda$SqjOqBt6oZhuiwITuY0_PLp_p1k(this.f$0, this.f$1, (Boolean) obj);
    }
}
