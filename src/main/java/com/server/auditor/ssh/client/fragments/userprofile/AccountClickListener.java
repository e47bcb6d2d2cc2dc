/*
 * Click listener that passes each click, with the clicked view, to a static UserInfoFragment
 * handler along with the fragment given at construction.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class AccountClickListener implements View.OnClickListener {
    private final UserInfoFragment fragment;

    public AccountClickListener(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        UserInfoFragment.onAccountClicked(this.fragment, view);
    }
}
