/*
 * Stateless swipe-to-refresh listener, shared as one INSTANCE, that calls a no-argument static
 * FabMenuButtons helper on every pull; no fragment instance is passed.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.support.v4.widget.SwipeRefreshLayout;

public final /* synthetic */ class IdentityRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public static final /* synthetic */ IdentityRefreshListener INSTANCE = new IdentityRefreshListener();

    private /* synthetic */ IdentityRefreshListener() {
    }

    @Override // android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        FabMenuButtons._lambda$4P8EmO2cZLKbP50HGyenDg1PAek();
    }
}
