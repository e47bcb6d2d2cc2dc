package com.server.auditor.ssh.client.ssh.terminal;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$09srrjgHtzuLNGOjMKoDuW0bwzE  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class PagerItemInstantiatedListener implements TerminalPagerAdapter.OnItemInstantiatedListener {
    /**
     * Holds the activity given to the constructor.
     */
    private final /* synthetic */ TerminalActivity f$0;

    public /* synthetic */ PagerItemInstantiatedListener(TerminalActivity terminalActivity) {
        this.f$0 = terminalActivity;
    }

    /**
     * Forwards each instantiated pager item's position to the static TerminalActivity handler,
     * together with the activity.
     */
    @Override // com.server.auditor.ssh.client.ssh.terminal.TerminalPagerAdapter.OnItemInstantiatedListener
    public final void onItemInstantiated(int i) {
        TerminalActivity.onPagerItemInstantiated(this.f$0, i);
    }
}
