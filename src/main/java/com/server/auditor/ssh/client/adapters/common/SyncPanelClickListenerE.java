/*
 * Stateless click listener shared through INSTANCE; it forwards only the clicked view to a static
 * SyncPanelViewHolder handler.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

public final class SyncPanelClickListenerE implements View.OnClickListener {
    public static final SyncPanelClickListenerE INSTANCE = new SyncPanelClickListenerE();

    /**
     * Private, so INSTANCE is the only object.
     */
    private SyncPanelClickListenerE() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder._lambda$q6zo_Bhy7_GlVnA2OsvqelXJBlM(view);
    }
}
