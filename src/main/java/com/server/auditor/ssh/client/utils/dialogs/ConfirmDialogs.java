/*
 * Both public methods delegate to show, which builds and displays an untitled alert with the given
 * message and a yes/no button pair. The caller's listener is attached only to yes, so no simply
 * closes the alert.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;

/**
 * Yes/no questions asked before an existing item is replaced. The listener runs only on "yes".
 */
public final class ConfirmDialogs {

    private ConfirmDialogs() {
    }

    public static void showDuplicateConfirm(Context context, DialogInterface.OnClickListener onConfirm) {
        show(context, R.string.confirm_duplicate_message, onConfirm);
    }

    public static void showOverwriteDialog(Context context, DialogInterface.OnClickListener onConfirm) {
        show(context, R.string.confirm_overwrite_message, onConfirm);
    }

    /**
     * messageRes is a string resource id. The listener receives the dialog and the positive
     * button's which value.
     */
    private static void show(Context context, int messageRes, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(context)
                .setMessage(messageRes)
                .setPositiveButton(R.string.yes, onConfirm)
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
