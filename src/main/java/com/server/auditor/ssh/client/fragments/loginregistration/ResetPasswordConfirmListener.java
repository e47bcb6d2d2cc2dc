/*
 * A click listener for a reset-password confirmation that gives the held LoginFragment's handler
 * the MaterialEditText, the AlertDialog and the clicked view together.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.AlertDialog;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;

public final class ResetPasswordConfirmListener implements View.OnClickListener {
    private final LoginFragment fragment;
    private final MaterialEditText text;
    private final AlertDialog dialog;

    /**
     * The text field and the dialog are bound at construction, so one click delivers all three
     * without the handler having to look them up.
     */
    public ResetPasswordConfirmListener(LoginFragment fragment, MaterialEditText text, AlertDialog dialog) {
        this.fragment = fragment;
        this.text = text;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onResetPasswordConfirmed(this.text, this.dialog, view);
    }
}
