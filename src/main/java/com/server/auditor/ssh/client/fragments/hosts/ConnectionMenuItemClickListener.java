/*
 * Popup-menu adapter that passes each chosen menu item, along with the captured connection-menu
 * listener and context, to a static helper on HostsAdapter.ConnectionMenuListener.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

public final class ConnectionMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final HostsAdapter.ConnectionMenuListener listener;
    private final Context context;

    public ConnectionMenuItemClickListener(HostsAdapter.ConnectionMenuListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // The helper's result is returned as the handled flag that the popup menu expects.
        return HostsAdapter.ConnectionMenuListener._lambda$F7ki6CMdnIrXe5eHHnlDoBzxJAA(listener, context, item);
    }
}
