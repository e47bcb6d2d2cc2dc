/*
 * When the dialog is shown, asks the held RegistrationFragment to colour the buttons of the stored
 * AlertDialog.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public final class DialogButtonColorsShowListener implements DialogInterface.OnShowListener {
    private final RegistrationFragment fragment;
    private final AlertDialog dialog;

    public DialogButtonColorsShowListener(RegistrationFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        // Both the stored dialog and the interface passed to onShow are forwarded, so the handler
        // gets the typed AlertDialog as well.
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.fragment.setDialogButtonColors(this.dialog, dialogInterface);
    }
}
