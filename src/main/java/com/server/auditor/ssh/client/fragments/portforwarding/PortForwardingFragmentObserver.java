/*
 * Passes each observed value, cast to Boolean, with the stored fragment to the static
 * PortForwardingFragment.handleRefreshing.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.arch.lifecycle.Observer;

public final class PortForwardingFragmentObserver implements Observer {
    private final PortForwardingFragment fragment;

    public PortForwardingFragmentObserver(PortForwardingFragment portForwardingFragment) {
        this.fragment = portForwardingFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        // Null survives the cast and is passed on as null.
        PortForwardingFragment.handleRefreshing(this.fragment, (Boolean) obj);
    }
}
