/*
 * Lets SshKeyExpActivity react to fragment back stack changes by forwarding each
 * onBackStackChanged call to a static method on it, passing the activity captured at construction.
 */
package com.server.auditor.ssh.client.keymanager;

import android.support.v4.app.FragmentManager;

public final class SshKeyExpActivityBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
    private final SshKeyExpActivity f$0;

    public SshKeyExpActivityBackStackChangedListener(SshKeyExpActivity sshKeyExpActivity) {
        this.f$0 = sshKeyExpActivity;
    }

    @Override
    public final void onBackStackChanged() {
        SshKeyExpActivity._lambda$6VBXICtoTU3QpYl_RAv5he3WWm8(this.f$0);
    }
}
