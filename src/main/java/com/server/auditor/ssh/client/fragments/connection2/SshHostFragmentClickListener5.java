/*
 * Stateless click handler shared through the single INSTANCE; each click is passed, with the
 * clicked view, to a static method of SshHostFragment.
 */
package com.server.auditor.ssh.client.fragments.connection2;

import android.view.View;

public final class SshHostFragmentClickListener5 implements View.OnClickListener {
    public static final SshHostFragmentClickListener5 INSTANCE = new SshHostFragmentClickListener5();

    private SshHostFragmentClickListener5() {
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SshHostFragment._lambda$ppZlQTdkZRtCiPHNmXDhrFsedjE(view);
    }
}
