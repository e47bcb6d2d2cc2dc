/*
 * Forwards a dialog cancel to a static method on SshKeyExpActivity, passing the activity captured
 * in the constructor and the dialog that was cancelled.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;

public final class SshKeyExpActivityCancelListener implements DialogInterface.OnCancelListener {
    private final SshKeyExpActivity f$0;

    public SshKeyExpActivityCancelListener(SshKeyExpActivity sshKeyExpActivity) {
        this.f$0 = sshKeyExpActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        SshKeyExpActivity._lambda$BH8ZIW0rftSzA_jmKVfe_TEtGiM(this.f$0, dialogInterface);
    }
}
