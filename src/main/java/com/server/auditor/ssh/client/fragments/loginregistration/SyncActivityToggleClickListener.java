/*
 * A click listener that keeps a reference to a SyncActivity and routes each click to it.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

public final class SyncActivityToggleClickListener implements View.OnClickListener {
    /**
     * This is a strong reference, so the activity stays reachable for as long as the listener is
     * registered.
     */
    private final SyncActivity activity;

    public SyncActivityToggleClickListener(SyncActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Passes the clicked view to the activity's toggle handler.
        this.activity.toggleSync(view);
    }
}
