/*
 * A click listener that starts the held RegistrationFragment's login attempt and does not pass the
 * view on, so every click takes the same path.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

public final class RegistrationFragmentAttemptLoginClickListener implements View.OnClickListener {
    private final RegistrationFragment fragment;

    public RegistrationFragmentAttemptLoginClickListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.attemptLogin();
    }
}
