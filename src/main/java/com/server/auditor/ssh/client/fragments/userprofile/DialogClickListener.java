/*
 * Dialog button listener that passes the captured fragment, the dialog and the pressed button's
 * index to a static UserInfoFragment handler on each press.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    private final UserInfoFragment fragment;

    public DialogClickListener(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        UserInfoFragment.onDialogClicked(this.fragment, dialogInterface, i);
    }
}
