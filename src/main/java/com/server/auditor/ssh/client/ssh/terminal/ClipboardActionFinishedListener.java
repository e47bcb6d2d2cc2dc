package com.server.auditor.ssh.client.ssh.terminal;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$YyHRkDS7KerXoi3_luK5R_AEfbE  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class ClipboardActionFinishedListener implements ClipboardActions.OnStateChangedListener {
    /**
     * Holds the activity given to the constructor.
     */
    private final /* synthetic */ TerminalActivity f$0;

    public /* synthetic */ ClipboardActionFinishedListener(TerminalActivity terminalActivity) {
        this.f$0 = terminalActivity;
    }

    /**
     * Runs after each ClipboardActions action, so the activity can update its own state.
     */
    @Override // com.server.auditor.ssh.client.ssh.terminal.ClipboardActions.OnStateChangedListener
    public final void onStateChanged() {
        TerminalActivity.onClipboardActionFinished(this.f$0);
    }
}
