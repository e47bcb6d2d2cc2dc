/*
 * Forwards dialog button clicks to a static method on SshKeyExpActivity, passing the captured
 * activity, the dialog and the index of the button pressed.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;

public final class SshKeyExpActivityClickListener implements DialogInterface.OnClickListener {
    private final SshKeyExpActivity f$0;

    public SshKeyExpActivityClickListener(SshKeyExpActivity sshKeyExpActivity) {
        this.f$0 = sshKeyExpActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SshKeyExpActivity._lambda$hn78M6_FwR6HjxXutxNzxldGd1s(this.f$0, dialogInterface, i);
    }
}
