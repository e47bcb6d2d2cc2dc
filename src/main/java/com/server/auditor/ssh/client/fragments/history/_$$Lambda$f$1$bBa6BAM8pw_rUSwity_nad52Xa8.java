/*
 * Runnable that holds one HistoryFragment$1 instance and, each time it runs, passes it to
 * HistoryFragment$1._lambda$bBa6BAM8pw_rUSwity_nad52Xa8.
 */
package com.server.auditor.ssh.client.fragments.history;

public final class _$$Lambda$f$1$bBa6BAM8pw_rUSwity_nad52Xa8 implements Runnable {
    private final HistoryFragment$1 f$0;

    public _$$Lambda$f$1$bBa6BAM8pw_rUSwity_nad52Xa8(HistoryFragment$1 historyFragment$1) {
        this.f$0 = historyFragment$1;
    }

    @Override
    public final void run() {
        HistoryFragment$1._lambda$bBa6BAM8pw_rUSwity_nad52Xa8(this.f$0);
    }
}
