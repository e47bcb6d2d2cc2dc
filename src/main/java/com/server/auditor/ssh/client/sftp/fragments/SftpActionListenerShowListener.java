/*
 * Show listener that, once the dialog appears, passes a stored SftpActionListener, AlertDialog,
 * EditText and string to a static SftpActionListener method.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class SftpActionListenerShowListener implements DialogInterface.OnShowListener {
    private final SftpActionListener actionListener;
    private final AlertDialog alertDialog;
    private final EditText editText;
    private final String text;

    public SftpActionListenerShowListener(SftpActionListener sftpActionListener, AlertDialog alertDialog, EditText editText, String str) {
        this.actionListener = sftpActionListener;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.text = str;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The dialog reaches the target twice: once as the AlertDialog stored at construction and
        // once as the DialogInterface that Android passes to onShow.
        SftpActionListener._lambda$AhmF3PqjRFn7tLliuHXv17JVzTI(this.actionListener, this.alertDialog, this.editText, this.text, dialogInterface);
    }
}
