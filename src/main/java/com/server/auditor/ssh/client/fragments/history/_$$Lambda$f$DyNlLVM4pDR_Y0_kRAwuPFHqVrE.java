/*
 * Function1 that casts its argument to Boolean and returns what
 * HistoryFragment._lambda$DyNlLVM4pDR_Y0_kRAwuPFHqVrE gives for the stored fragment and that
 * value.
 */
package com.server.auditor.ssh.client.fragments.history;

public final class _$$Lambda$f$DyNlLVM4pDR_Y0_kRAwuPFHqVrE implements kotlin.jvm.functions.Function1 {
    private final HistoryFragment f$0;

    public _$$Lambda$f$DyNlLVM4pDR_Y0_kRAwuPFHqVrE(HistoryFragment historyFragment) {
        this.f$0 = historyFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        return HistoryFragment._lambda$DyNlLVM4pDR_Y0_kRAwuPFHqVrE(this.f$0, (Boolean) obj);
    }
}
