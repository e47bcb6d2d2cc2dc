/*
 * A click listener that forwards the clicked view to the held RegistrationFragment's
 * create-account handler and keeps only a reference to that fragment.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

public final class RegistrationFragmentCreateAccountClickListener implements View.OnClickListener {
    private final RegistrationFragment fragment;

    public RegistrationFragmentCreateAccountClickListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is forwarded unchanged to the fragment's handler.
        this.fragment.onCreateAccountClick(view);
    }
}
