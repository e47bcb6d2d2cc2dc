/*
 * When the key-store callback fires, starts the held LoginFragment's login attempt, so this path's
 * login begins only after the key is reported stored.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;

public final class LoginKeyStoredCallback implements KeyStoredCallback {
    private final LoginFragment fragment;

    public LoginKeyStoredCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onKeyStored() {
        this.fragment.attemptLogin();
    }
}
