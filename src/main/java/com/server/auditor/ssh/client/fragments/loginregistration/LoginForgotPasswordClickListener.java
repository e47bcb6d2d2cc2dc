/*
 * A click listener that passes the clicked view to the held LoginFragment's forgot-password
 * handler and keeps no other state.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

public final class LoginForgotPasswordClickListener implements View.OnClickListener {
    private final LoginFragment fragment;

    public LoginForgotPasswordClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onForgotPasswordClick(view);
    }
}
