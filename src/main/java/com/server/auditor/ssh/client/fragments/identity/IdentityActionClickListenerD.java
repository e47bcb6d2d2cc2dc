/*
 * Wraps a FabMenuButtons instance as a FabMenuAction whose onClick passes that instance to one
 * static FabMenuButtons helper.
 */
package com.server.auditor.ssh.client.fragments.identity;

public final /* synthetic */ class IdentityActionClickListenerD implements FabMenuButtons.FabMenuAction {
    /**
     * Fixed at construction; every click reaches the same instance.
     */
    private final /* synthetic */ FabMenuButtons f$0;

    public /* synthetic */ IdentityActionClickListenerD(FabMenuButtons fabMenuButtons) {
        this.f$0 = fabMenuButtons;
    }

    @Override // com.server.auditor.ssh.client.fragments.identity.FabMenuButtons.FabMenuAction
    public final void onClick() {
        FabMenuButtons._lambda$oxEdhCoq2VL8mJj6dstiwIj4A5c(this.f$0);
    }
}
