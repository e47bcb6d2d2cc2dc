package com.server.auditor.ssh.client.ssh.terminal;

import android.view.View;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$yrA_MhTTMIhLYaM1iM5UAliD2FE  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class QuickConnectClickListener implements View.OnClickListener {
    /**
     * Holds the activity given to the constructor.
     */
    private final /* synthetic */ TerminalActivity f$0;

    public /* synthetic */ QuickConnectClickListener(TerminalActivity terminalActivity) {
        this.f$0 = terminalActivity;
    }

    /**
     * Passes the activity and the clicked view to the static TerminalActivity handler.
     */
    @Override
    public final void onClick(View view) {
        TerminalActivity.onQuickConnectClicked(this.f$0, view);
    }
}
