/*
 * Click listener that passes each click, with the clicked view and the captured fragment, to a
 * static UserInfoFragment handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class UserInfoClickListener implements View.OnClickListener {
    private final UserInfoFragment fragment;

    public UserInfoClickListener(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        UserInfoFragment.onUserInfoClicked(this.fragment, view);
    }
}
