/*
 * Runnable that captures a TerminalActivity$7 instance, a SearchState and a TerminalFragment at
 * construction. When run, it forwards all three unchanged to a static method of
 * TerminalActivity$7, so the state used is the one captured here, not any later one.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.valmenex.terminal.completion.SearchState;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$7$en_V1dDxcSEkxEg5KvutqhtS4hI  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$7$en_V1dDxcSEkxEg5KvutqhtS4hI implements Runnable {
    private final /* synthetic */ TerminalActivity$7 f$0;
    private final /* synthetic */ SearchState f$1;
    private final /* synthetic */ TerminalFragment f$2;

    public /* synthetic */ _$$Lambda$TerminalActivity$7$en_V1dDxcSEkxEg5KvutqhtS4hI(TerminalActivity$7 owner, SearchState searchState, TerminalFragment terminalFragment) {
        this.f$0 = owner;
        this.f$1 = searchState;
        this.f$2 = terminalFragment;
    }

    @Override
    public final void run() {
        TerminalActivity$7._lambda$en_V1dDxcSEkxEg5KvutqhtS4hI(this.f$0, this.f$1, this.f$2);
    }
}
