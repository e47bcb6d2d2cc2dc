/*
 * Function1 that casts its argument to Boolean and returns what
 * HistoryFragment._lambda$t7c2f6RT_LKAqK45Z4ysYKBhPDA gives for the stored fragment and that
 * value.
 */
package com.server.auditor.ssh.client.fragments.history;

public final class _$$Lambda$f$t7c2f6RT_LKAqK45Z4ysYKBhPDA implements kotlin.jvm.functions.Function1 {
    private final HistoryFragment f$0;

    public _$$Lambda$f$t7c2f6RT_LKAqK45Z4ysYKBhPDA(HistoryFragment historyFragment) {
        this.f$0 = historyFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        return HistoryFragment._lambda$t7c2f6RT_LKAqK45Z4ysYKBhPDA(this.f$0, (Boolean) obj);
    }
}
