/*
 * Forwards each observed value to a static FabMenuButtons helper together with the stored
 * instance, casting the value to Boolean, so any other type throws ClassCastException.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.arch.lifecycle.Observer;

public final /* synthetic */ class IdentityStateObserver implements Observer {
    private final /* synthetic */ FabMenuButtons f$0;

    public /* synthetic */ IdentityStateObserver(FabMenuButtons fabMenuButtons) {
        this.f$0 = fabMenuButtons;
    }

    @Override // android.arch.lifecycle.Observer
    public final void onChanged(Object value) {
        FabMenuButtons._lambda$_ZFbYfNtjCa70i_curRia64IaXg(this.f$0, (Boolean) value);
    }
}
