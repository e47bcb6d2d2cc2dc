/*
 * Row-click listener for a CompletionTable. It keeps a TerminalActivity$7 instance, a string and a
 * TerminalFragment, and on each click forwards them, together with the clicked row index, to a
 * static method of TerminalActivity$7.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionTable;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$7$1Hs93TvSXcADc7pGA2Sev_i4D_c  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$7$1Hs93TvSXcADc7pGA2Sev_i4D_c implements CompletionTable.OnRowClickListener {
    private final /* synthetic */ TerminalActivity$7 f$0;
    private final /* synthetic */ String f$1;
    private final /* synthetic */ TerminalFragment f$2;

    public /* synthetic */ _$$Lambda$TerminalActivity$7$1Hs93TvSXcADc7pGA2Sev_i4D_c(TerminalActivity$7 owner, String str, TerminalFragment terminalFragment) {
        this.f$0 = owner;
        this.f$1 = str;
        this.f$2 = terminalFragment;
    }

    @Override // com.server.auditor.ssh.client.ssh.terminal.completion.CompletionTable.OnRowClickListener
    public final void onRowClick(int i) {
        // The row index is the only value that changes per click; the other three arguments are
        // the same on every click.
        TerminalActivity$7._lambda$1Hs93TvSXcADc7pGA2Sev_i4D_c(this.f$0, this.f$1, this.f$2, i);
    }
}
