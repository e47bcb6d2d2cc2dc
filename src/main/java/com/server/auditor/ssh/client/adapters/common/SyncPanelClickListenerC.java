/*
 * Stateless click listener shared through INSTANCE; it forwards only the clicked view to a static
 * SyncPanelViewHolder handler.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

public final class SyncPanelClickListenerC implements View.OnClickListener {
    public static final SyncPanelClickListenerC INSTANCE = new SyncPanelClickListenerC();

    /**
     * Private, so INSTANCE is the only object.
     */
    private SyncPanelClickListenerC() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder._lambda$OF7XH_BTa_BHiKBPnK_IA_4diI4(view);
    }
}
