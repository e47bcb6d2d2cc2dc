package com.server.auditor.ssh.client.ssh.terminal;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$8tESvxno3duwVkgbgBQUmzTcJ0I  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$8tESvxno3duwVkgbgBQUmzTcJ0I implements Runnable {
    /**
     * Holds the activity given to the constructor.
     */
    private final /* synthetic */ TerminalActivity f$0;

    public /* synthetic */ _$$Lambda$TerminalActivity$8tESvxno3duwVkgbgBQUmzTcJ0I(TerminalActivity terminalActivity) {
        this.f$0 = terminalActivity;
    }

    /**
     * Passes the activity to the static TerminalActivity handler when run.
     */
    @Override
    public final void run() {
        TerminalActivity._lambda$8tESvxno3duwVkgbgBQUmzTcJ0I(this.f$0);
    }
}
