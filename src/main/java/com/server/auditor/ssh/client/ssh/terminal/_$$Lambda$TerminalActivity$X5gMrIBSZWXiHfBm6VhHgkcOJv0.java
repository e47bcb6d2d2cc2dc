package com.server.auditor.ssh.client.ssh.terminal;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$X5gMrIBSZWXiHfBm6VhHgkcOJv0  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$X5gMrIBSZWXiHfBm6VhHgkcOJv0 implements Runnable {
    private final /* synthetic */ TerminalActivity f$0;

    public /* synthetic */ _$$Lambda$TerminalActivity$X5gMrIBSZWXiHfBm6VhHgkcOJv0(TerminalActivity terminalActivity) {
        this.f$0 = terminalActivity;
    }

    @Override
    public final void run() {
        TerminalActivity._lambda$X5gMrIBSZWXiHfBm6VhHgkcOJv0(this.f$0);
    }
}
