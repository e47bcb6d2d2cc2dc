/*
 * Runnable that holds a TerminalActivity and a TerminalEvent and, when run, passes both to
 * TerminalActivity.runFingerprintGesture. Both values are fixed at construction, so the gesture
 * always uses the event captured when the runnable was created.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.utils.TerminalEvent;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$kX8rsGY14EcMg2uz5TPLWAqJwxs  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class FingerprintGestureRunnable implements Runnable {
    private final /* synthetic */ TerminalActivity f$0;
    private final /* synthetic */ TerminalEvent f$1;

    public /* synthetic */ FingerprintGestureRunnable(TerminalActivity terminalActivity, TerminalEvent terminalEvent) {
        this.f$0 = terminalActivity;
        this.f$1 = terminalEvent;
    }

    @Override
    public final void run() {
        TerminalActivity.runFingerprintGesture(this.f$0, this.f$1);
    }
}
