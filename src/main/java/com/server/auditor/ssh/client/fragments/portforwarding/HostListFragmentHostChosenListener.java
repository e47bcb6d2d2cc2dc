/*
 * Relays a host chosen in the host picker to the static HostListFragment.handleHostChosen,
 * together with the fragment given to the constructor.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import com.server.auditor.ssh.client.fragments.hostpicker.list.HostPickerFragment.OnHostChosenListener;
import com.server.auditor.ssh.client.models.Host;

public final class HostListFragmentHostChosenListener implements OnHostChosenListener {
    private final HostListFragment fragment;

    public HostListFragmentHostChosenListener(HostListFragment hostListFragment) {
        this.fragment = hostListFragment;
    }

    @Override
    public final void onHostChosen(Host host) {
        // The host object is handed on unchanged, with no check made here.
        HostListFragment.handleHostChosen(this.fragment, host);
    }
}
