/*
 * Forwards each click on a view to the static HostListFragment.handleClick2, passing along the
 * fragment instance captured at construction.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.view.View;

public final class HostListFragmentClickListener2 implements View.OnClickListener {
    private final HostListFragment fragment;

    public HostListFragmentClickListener2(HostListFragment hostListFragment) {
        this.fragment = hostListFragment;
    }

    @Override
    public final void onClick(View view) {
        HostListFragment.handleClick2(this.fragment, view);
    }
}
