/*
 * Dialog button listener that binds a fragment and a CheckBox at construction, then forwards both
 * to a static UserInfoFragment handler with the dialog and the pressed button's index.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.content.DialogInterface;
import android.widget.CheckBox;

public final class CheckBoxDialogListener implements DialogInterface.OnClickListener {
    private final UserInfoFragment fragment;

    /**
     * Held by reference, so the handler sees the box's state at the moment the button is pressed.
     */
    private final CheckBox checkBox;

    public CheckBoxDialogListener(UserInfoFragment fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        UserInfoFragment.onCheckBoxDialogClicked(this.fragment, this.checkBox, dialogInterface, i);
    }
}
