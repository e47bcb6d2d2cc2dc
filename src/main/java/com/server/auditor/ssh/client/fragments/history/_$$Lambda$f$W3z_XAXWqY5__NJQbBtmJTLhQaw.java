/*
 * Function1 that casts its argument to Boolean and returns what
 * HistoryFragment._lambda$W3z_XAXWqY5__NJQbBtmJTLhQaw gives for the stored fragment and that
 * value.
 */
package com.server.auditor.ssh.client.fragments.history;

public final class _$$Lambda$f$W3z_XAXWqY5__NJQbBtmJTLhQaw implements kotlin.jvm.functions.Function1 {
    private final HistoryFragment f$0;

    public _$$Lambda$f$W3z_XAXWqY5__NJQbBtmJTLhQaw(HistoryFragment historyFragment) {
        this.f$0 = historyFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        return HistoryFragment._lambda$W3z_XAXWqY5__NJQbBtmJTLhQaw(this.f$0, (Boolean) obj);
    }
}
