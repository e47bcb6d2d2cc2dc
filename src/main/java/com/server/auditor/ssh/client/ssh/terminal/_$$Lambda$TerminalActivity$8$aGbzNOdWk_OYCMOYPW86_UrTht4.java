/*
 * Key-click listener for a TextListPopup. It keeps a TerminalActivity$8 instance and an ArrayList,
 * and on each click forwards both plus the clicked index to a static method of TerminalActivity$8.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b.TextListPopup;

import java.util.ArrayList;

/* renamed from: com.server.auditor.ssh.client.ssh.terminal.-$$Lambda$TerminalActivity$8$aGbzNOdWk_OYCMOYPW86_UrTht4  reason: invalid class name */
/* compiled from: lambda */
public final /* synthetic */ class _$$Lambda$TerminalActivity$8$aGbzNOdWk_OYCMOYPW86_UrTht4 implements TextListPopup.OnKeyClickListener {
    private final /* synthetic */ TerminalActivity$8 f$0;
    private final /* synthetic */ ArrayList f$1;

    public /* synthetic */ _$$Lambda$TerminalActivity$8$aGbzNOdWk_OYCMOYPW86_UrTht4(TerminalActivity$8 owner, ArrayList arrayList) {
        this.f$0 = owner;
        this.f$1 = arrayList;
    }

    @Override // com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b.TextListPopup.OnKeyClickListener
    public final void onClick(int i) {
        // The field holds a reference to the list given at construction, so any later changes to
        // that list are seen on later clicks.
        TerminalActivity$8._lambda$aGbzNOdWk_OYCMOYPW86_UrTht4(this.f$0, this.f$1, i);
    }
}
