package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    private final LoginFragment fragment;

    public LoginClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Forwards the click with its view to the login click handler.
        this.fragment.onLoginClick(view);
    }
}
