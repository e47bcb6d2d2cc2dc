/*
 * Forwards dialog button clicks to a static handler on SshKeyGenActivity, together with the
 * activity captured at construction, the dialog and the index of the pressed button.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;

public final class SshKeyGenActivityDialogClickListener implements DialogInterface.OnClickListener {
    private final SshKeyGenActivity f$0;

    public SshKeyGenActivityDialogClickListener(SshKeyGenActivity sshKeyGenActivity) {
        this.f$0 = sshKeyGenActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SshKeyGenActivity._lambda$WqAHc0lsLHm_ymkAWYVNcQvc1YU(this.f$0, dialogInterface, i);
    }
}
