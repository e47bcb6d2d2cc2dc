/*
 * Turns an Android view click into a call to a static FabMenuButtons helper, which receives the
 * stored FabMenuButtons instance, the stored FabMenuAction and the clicked view.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.view.View;

public final /* synthetic */ class IdentityActionViewClickListener implements View.OnClickListener {
    private final /* synthetic */ FabMenuButtons f$0;
    /**
     * The action bound at construction; the helper receives this same action on every click of the
     * view.
     */
    private final /* synthetic */ FabMenuButtons.FabMenuAction f$1;

    public /* synthetic */ IdentityActionViewClickListener(FabMenuButtons fabMenuButtons, FabMenuButtons.FabMenuAction fabMenuAction) {
        this.f$0 = fabMenuButtons;
        this.f$1 = fabMenuAction;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FabMenuButtons._lambda$KGtMiZv5uzNAzpmDBquqa9JiG4I(this.f$0, this.f$1, view);
    }
}
