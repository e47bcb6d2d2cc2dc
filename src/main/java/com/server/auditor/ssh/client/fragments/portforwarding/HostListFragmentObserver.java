/*
 * Feeds each observed value, cast to String, into the static HostListFragment.handleChange along
 * with the stored fragment.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.arch.lifecycle.Observer;

public final class HostListFragmentObserver implements Observer {
    private final HostListFragment fragment;

    public HostListFragmentObserver(HostListFragment hostListFragment) {
        this.fragment = hostListFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        // A value that is not a String fails the cast with ClassCastException.
        HostListFragment.handleChange(this.fragment, (String) obj);
    }
}
