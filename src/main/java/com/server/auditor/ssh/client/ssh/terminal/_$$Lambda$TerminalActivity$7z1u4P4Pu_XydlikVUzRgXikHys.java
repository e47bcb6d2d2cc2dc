/*
 * Supplies a work-permit value to the terminal core. It implements
 * TerminalCallbacks.WorkPermitListener by calling a static method of TerminalActivity with the
 * activity held since construction, and returns that method's int result unchanged on every call.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.valmenex.terminal.core.TerminalCallbacks;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$7z1u4P4Pu_XydlikVUzRgXikHys  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$7z1u4P4Pu_XydlikVUzRgXikHys implements TerminalCallbacks.WorkPermitListener {
    private final /* synthetic */ TerminalActivity f$0;

    public /* synthetic */ _$$Lambda$TerminalActivity$7z1u4P4Pu_XydlikVUzRgXikHys(TerminalActivity terminalActivity) {
        this.f$0 = terminalActivity;
    }

    @Override // com.valmenex.terminal.core.TerminalCallbacks.WorkPermitListener
    public final int getWorkPermit() {
        return TerminalActivity._lambda$7z1u4P4Pu_XydlikVUzRgXikHys(this.f$0);
    }
}
