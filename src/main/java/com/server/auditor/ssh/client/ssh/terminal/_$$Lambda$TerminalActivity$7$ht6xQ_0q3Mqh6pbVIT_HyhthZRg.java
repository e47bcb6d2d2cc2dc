/*
 * Runnable that binds a TerminalActivity$7 instance to a TerminalFragment. Each time it runs, it
 * calls a static method of TerminalActivity$7 with exactly those two values, so that
 * fragment-specific step can be scheduled and run later.
 */
package com.server.auditor.ssh.client.ssh.terminal;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$7$ht6xQ_0q3Mqh6pbVIT_HyhthZRg  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$7$ht6xQ_0q3Mqh6pbVIT_HyhthZRg implements Runnable {
    private final /* synthetic */ TerminalActivity$7 f$0;
    private final /* synthetic */ TerminalFragment f$1;

    public /* synthetic */ _$$Lambda$TerminalActivity$7$ht6xQ_0q3Mqh6pbVIT_HyhthZRg(TerminalActivity$7 owner, TerminalFragment terminalFragment) {
        this.f$0 = owner;
        this.f$1 = terminalFragment;
    }

    @Override
    public final void run() {
        TerminalActivity$7._lambda$ht6xQ_0q3Mqh6pbVIT_HyhthZRg(this.f$0, this.f$1);
    }
}
