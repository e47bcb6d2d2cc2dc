/*
 * Delegates view clicks to a static handler on SshKeyGenActivity, giving it the activity held
 * since construction and the clicked view.
 */
package com.server.auditor.ssh.client.keymanager;

import android.view.View;

public final class SshKeyGenActivityClickListener3 implements View.OnClickListener {
    private final SshKeyGenActivity f$0;

    public SshKeyGenActivityClickListener3(SshKeyGenActivity sshKeyGenActivity) {
        this.f$0 = sshKeyGenActivity;
    }

    @Override
    public final void onClick(View view) {
        SshKeyGenActivity._lambda$fNMnW_n12Yvn0NdwNAbi7Y7roBI(this.f$0, view);
    }
}
