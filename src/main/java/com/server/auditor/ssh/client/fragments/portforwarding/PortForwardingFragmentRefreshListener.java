/*
 * Shared stateless swipe-to-refresh listener whose onRefresh calls the static
 * PortForwardingFragment.handleRefresh with no fragment or arguments.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.support.v4.widget.SwipeRefreshLayout;

public final class PortForwardingFragmentRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public static final PortForwardingFragmentRefreshListener INSTANCE = new PortForwardingFragmentRefreshListener();

    /**
     * Private so that INSTANCE stays the single instance.
     */
    private PortForwardingFragmentRefreshListener() {
    }

    @Override
    public final void onRefresh() {
        PortForwardingFragment.handleRefresh();
    }
}
