/*
 * A dialog button listener that passes the held RegistrationFragment, the dialog and the clicked
 * button index to RegistrationFragment's static finish handler.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;

public final class RegistrationFragmentFinishClickListener implements DialogInterface.OnClickListener {
    private final RegistrationFragment fragment;

    public RegistrationFragmentFinishClickListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The fragment is passed as an argument because the handler is static.
        RegistrationFragment.onFinishDialogClick(this.fragment, dialogInterface, i);
    }
}
