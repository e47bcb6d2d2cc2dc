/*
 * Reacts to the key-store callback by passing the held RegistrationFragment to
 * RegistrationFragment's static key-stored handler, so that step follows the key being reported
 * stored.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;

public final class RegistrationFragmentKeyStoredCallback implements KeyStoredCallback {
    private final RegistrationFragment fragment;

    public RegistrationFragmentKeyStoredCallback(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onKeyStored() {
        RegistrationFragment.onKeyStored(this.fragment);
    }
}
