/*
 * Stateless click listener shared through INSTANCE; it forwards only the clicked view to a static
 * SyncPanelViewHolder handler.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

public final class SyncPanelClickListenerD implements View.OnClickListener {
    public static final SyncPanelClickListenerD INSTANCE = new SyncPanelClickListenerD();

    /**
     * Private, so INSTANCE is the only object.
     */
    private SyncPanelClickListenerD() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder._lambda$lfp52Y_vHcZgmRKjZypdxlhqfbo(view);
    }
}
