/*
 * Carries an SshKeyManagerChangeActivity and four strings captured when the dialog was built. On a
 * button click it passes all of them, plus the dialog and the button index, to a static handler on
 * that activity. The strings are fixed at construction, so any later changes are not seen by the
 * handler.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;

public final class SshKeyManagerChangeActivityDialogClickListener implements DialogInterface.OnClickListener {
    private final SshKeyManagerChangeActivity f$0;
    private final String f$1;
    private final String f$2;
    private final String f$3;
    private final String f$4;

    public SshKeyManagerChangeActivityDialogClickListener(SshKeyManagerChangeActivity sshKeyManagerChangeActivity, String str, String str2, String str3, String str4) {
        this.f$0 = sshKeyManagerChangeActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SshKeyManagerChangeActivity._lambda$XFw_6uhzMAIVsiMsZb3IsWxQd3c(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, dialogInterface, i);
    }
}
