/*
 * Implements the key chooser's start-search callback by passing the stored FabMenuButtons instance
 * to one static FabMenuButtons helper each time a search starts.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.keymanager.KeyChooserLauncher;

public final /* synthetic */ class KeySearchStartListener implements KeyChooserLauncher.KeyChooserListener {
    private final /* synthetic */ FabMenuButtons f$0;

    public /* synthetic */ KeySearchStartListener(FabMenuButtons fabMenuButtons) {
        this.f$0 = fabMenuButtons;
    }

    public final void onStartSearch() {
        FabMenuButtons._lambda$k03zCUvkJjv00itXOFa7resVFio(this.f$0);
    }
}
