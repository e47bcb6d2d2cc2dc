/*
 * Runnable that stores a TerminalActivity$8 instance and four int values at construction. When
 * run, it passes all of them to a static method of TerminalActivity$8.
 */
package com.server.auditor.ssh.client.ssh.terminal;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$8$KUeQd56KH3gzVGqdFFWxVj5PdtM  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$8$KUeQd56KH3gzVGqdFFWxVj5PdtM implements Runnable {
    private final /* synthetic */ TerminalActivity$8 f$0;
    private final /* synthetic */ int f$1;
    private final /* synthetic */ int f$2;
    private final /* synthetic */ int f$3;
    private final /* synthetic */ int f$4;

    public /* synthetic */ _$$Lambda$TerminalActivity$8$KUeQd56KH3gzVGqdFFWxVj5PdtM(TerminalActivity$8 owner, int first, int second, int third, int fourth) {
        this.f$0 = owner;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = third;
        this.f$4 = fourth;
    }

    @Override
    public final void run() {
        // The four ints are forwarded in their constructor order, first through fourth.
        TerminalActivity$8._lambda$KUeQd56KH3gzVGqdFFWxVj5PdtM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
