/*
 * Click handler that forwards the OK click, together with the password field fixed at
 * construction, to MasterPasswordDialog.onOkClicked.
 */
package com.server.auditor.ssh.client.crypto;

import android.view.View;
import android.widget.EditText;

public final class PasswordDialogOkListener implements View.OnClickListener {

    private final MasterPasswordDialog dialog;
    private final EditText text;

    public PasswordDialogOkListener(MasterPasswordDialog dialog, EditText text) {
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        dialog.onOkClicked(text, view);
    }
}
