/*
 * Click listener that bundles a fragment, a FieldValidator, an edit field, a LayoutInflater and an
 * AlertDialog. On each click it hands all five, plus the clicked view, to a static
 * UserInfoFragment handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public final class UsernameDialogClickListener implements View.OnClickListener {
    private final LayoutInflater inflater;

    private final AlertDialog dialog;

    private final UserInfoFragment fragment;

    /**
     * This listener only stores the validator, and any checking of the field's text is done inside
     * the handler.
     */
    private final FieldValidator validator;

    private final MaterialEditText editText;

    public UsernameDialogClickListener(UserInfoFragment fragment, FieldValidator fieldValidator, MaterialEditText materialEditText, LayoutInflater layoutInflater, AlertDialog alertDialog) {
        this.fragment = fragment;
        this.validator = fieldValidator;
        this.editText = materialEditText;
        this.inflater = layoutInflater;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // The arguments follow the constructor's order (fragment, validator, field, inflater,
        // dialog), with the clicked view appended last.
        UserInfoFragment.onUsernameDialogClicked(this.fragment, this.validator, this.editText, this.inflater, this.dialog, view);
    }
}
