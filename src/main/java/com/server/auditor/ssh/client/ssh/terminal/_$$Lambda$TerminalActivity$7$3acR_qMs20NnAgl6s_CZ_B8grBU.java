/*
 * Runnable that keeps a TerminalActivity$7 instance and one SearchMatch. Each time it runs, it
 * passes both unchanged to a static method of TerminalActivity$7, so the work on that match can be
 * scheduled for later.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.valmenex.terminal.completion.SearchMatch;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$7$3acR_qMs20NnAgl6s_CZ_B8grBU  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$7$3acR_qMs20NnAgl6s_CZ_B8grBU implements Runnable {
    private final /* synthetic */ TerminalActivity$7 f$0;
    private final /* synthetic */ SearchMatch f$1;

    public /* synthetic */ _$$Lambda$TerminalActivity$7$3acR_qMs20NnAgl6s_CZ_B8grBU(TerminalActivity$7 owner, SearchMatch searchMatch) {
        this.f$0 = owner;
        this.f$1 = searchMatch;
    }

    @Override
    public final void run() {
        TerminalActivity$7._lambda$3acR_qMs20NnAgl6s_CZ_B8grBU(this.f$0, this.f$1);
    }
}
