/*
 * Stateless dialog button listener, shared through INSTANCE, that passes the dialog and the
 * pressed button's index to a static UserInfoFragment handler without any fragment.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    public static final DialogCancelListener INSTANCE = new DialogCancelListener();

    private DialogCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        UserInfoFragment.onDialogCancelled(dialogInterface, i);
    }
}
