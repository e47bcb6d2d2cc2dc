/*
 * A single shared, stateless dialog button listener that sends every click, with its dialog and
 * button index, to RegistrationFragment's static cancel handler.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    public static final CancelDialogClickListener INSTANCE = new CancelDialogClickListener();

    private CancelDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        RegistrationFragment.cancelDialog(dialogInterface, i);
    }
}
