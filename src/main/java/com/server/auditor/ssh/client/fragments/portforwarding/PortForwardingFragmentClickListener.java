/*
 * Sends each click to the static PortForwardingFragment.handleClick, together with the fragment
 * captured when this listener was created.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.view.View;

public final class PortForwardingFragmentClickListener implements View.OnClickListener {
    private final PortForwardingFragment fragment;

    public PortForwardingFragmentClickListener(PortForwardingFragment portForwardingFragment) {
        this.fragment = portForwardingFragment;
    }

    @Override
    public final void onClick(View view) {
        PortForwardingFragment.handleClick(this.fragment, view);
    }
}
