package com.server.auditor.ssh.client.ssh.terminal;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$HyFAqvxjc9QGIF4OIifj_LgzMLg  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$HyFAqvxjc9QGIF4OIifj_LgzMLg implements Runnable {
    /**
     * Captures nothing, so one shared instance serves every use.
     */
    public static final /* synthetic */ _$$Lambda$TerminalActivity$HyFAqvxjc9QGIF4OIifj_LgzMLg INSTANCE = new _$$Lambda$TerminalActivity$HyFAqvxjc9QGIF4OIifj_LgzMLg();

    private /* synthetic */ _$$Lambda$TerminalActivity$HyFAqvxjc9QGIF4OIifj_LgzMLg() {
    }

    /**
     * Calls the static TerminalActivity handler, which takes no arguments.
     */
    @Override
    public final void run() {
        TerminalActivity._lambda$HyFAqvxjc9QGIF4OIifj_LgzMLg();
    }
}
