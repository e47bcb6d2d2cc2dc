package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

public final class RegistrationFragmentAttemptLoginClickListener implements View.OnClickListener {
    private final RegistrationFragment fragment;

    public RegistrationFragmentAttemptLoginClickListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Clicks route to the static attemptLogin with the fragment first, then the clicked view.
        RegistrationFragment.attemptLogin(this.fragment, view);
    }
}
