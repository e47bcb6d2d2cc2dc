/*
 * A single shared, stateless dialog button listener that forwards each click, with its dialog and
 * button index, to LoginFragment's static dismiss handler.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;

public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    public static final DismissDialogClickListener INSTANCE = new DismissDialogClickListener();

    private DismissDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        LoginFragment.dismissDialog(dialogInterface, i);
    }
}
