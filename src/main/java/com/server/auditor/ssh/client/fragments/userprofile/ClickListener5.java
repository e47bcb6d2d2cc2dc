/*
 * Click listener that passes each click, with the clicked view and the captured fragment, to its
 * own numbered static UserInfoFragment handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class ClickListener5 implements View.OnClickListener {
    private final UserInfoFragment fragment;

    public ClickListener5(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        UserInfoFragment.onClickListener5Clicked(this.fragment, view);
    }
}
