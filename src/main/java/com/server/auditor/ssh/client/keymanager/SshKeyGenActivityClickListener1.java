/*
 * Routes view clicks to a static handler on SshKeyGenActivity, passing the activity captured in
 * the constructor and the view that was clicked.
 */
package com.server.auditor.ssh.client.keymanager;

import android.view.View;

public final class SshKeyGenActivityClickListener1 implements View.OnClickListener {
    private final SshKeyGenActivity f$0;

    public SshKeyGenActivityClickListener1(SshKeyGenActivity sshKeyGenActivity) {
        this.f$0 = sshKeyGenActivity;
    }

    @Override
    public final void onClick(View view) {
        SshKeyGenActivity._lambda$63_aKwuGbk1LPgyuhOqzwcug0Cs(this.f$0, view);
    }
}
