/*
 * Passes the host picked in a HostListFragment to a static method on SshKeyExpActivity, together
 * with the activity captured in the constructor, so the activity can act on the choice.
 */
package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.models.Host;

public final class SshKeyExpActivityHostChosenListener implements HostListFragment.OnHostChosenListener {
    private final SshKeyExpActivity f$0;

    public SshKeyExpActivityHostChosenListener(SshKeyExpActivity sshKeyExpActivity) {
        this.f$0 = sshKeyExpActivity;
    }

    @Override
    public final void onHostChosen(Host host) {
        SshKeyExpActivity._lambda$sb14ujkpeP65P4oZwPSnTMjRH5Y(this.f$0, host);
    }
}
