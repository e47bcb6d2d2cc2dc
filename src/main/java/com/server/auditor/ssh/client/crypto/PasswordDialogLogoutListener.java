/*
 * Click handler that forwards a logout click, together with the password field and a hide
 * listener, to MasterPasswordDialog.onLogoutClicked. All three are fixed at construction.
 */
package com.server.auditor.ssh.client.crypto;

import android.view.View;
import android.widget.EditText;

import com.server.auditor.ssh.client.f.OnHideListener;

public final class PasswordDialogLogoutListener implements View.OnClickListener {

    private final MasterPasswordDialog dialog;
    private final EditText text;
    private final OnHideListener hideListener;

    public PasswordDialogLogoutListener(MasterPasswordDialog dialog, EditText text, OnHideListener hideListener) {
        this.dialog = dialog;
        this.text = text;
        this.hideListener = hideListener;
    }

    @Override
    public final void onClick(View view) {
        dialog.onLogoutClicked(text, hideListener, view);
    }
}
