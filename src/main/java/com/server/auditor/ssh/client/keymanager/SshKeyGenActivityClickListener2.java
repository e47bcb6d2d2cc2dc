/*
 * Sends clicks on a view to a static handler on SshKeyGenActivity, along with the activity
 * captured at construction and the clicked view.
 */
package com.server.auditor.ssh.client.keymanager;

import android.view.View;

public final class SshKeyGenActivityClickListener2 implements View.OnClickListener {
    private final SshKeyGenActivity f$0;

    public SshKeyGenActivityClickListener2(SshKeyGenActivity sshKeyGenActivity) {
        this.f$0 = sshKeyGenActivity;
    }

    @Override
    public final void onClick(View view) {
        SshKeyGenActivity._lambda$EQDIzc3nJnLB_FrBtEUzWTQT778(this.f$0, view);
    }
}
