/*
 * Click listener that binds an edit field, an AlertDialog and a fragment at construction, then
 * forwards all three with the clicked view to a static UserInfoFragment handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.app.AlertDialog;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;

public final class PasswordConfirmClickListener implements View.OnClickListener {
    private final MaterialEditText editText;

    private final UserInfoFragment fragment;

    private final AlertDialog dialog;

    public PasswordConfirmClickListener(UserInfoFragment fragment, MaterialEditText materialEditText, AlertDialog alertDialog) {
        this.fragment = fragment;
        this.editText = materialEditText;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // The argument order is fragment, field, dialog and then view, which is not the order the
        // fields are declared in, so it must follow the handler's parameter list.
        UserInfoFragment.onPasswordConfirmClicked(this.fragment, this.editText, this.dialog, view);
    }
}
