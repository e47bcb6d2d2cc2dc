/*
 * Adapts the code listener from TwoFactorManager so that a received code string goes to the held
 * LoginFragment's token login.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorManager.AuthyCodeListener;

public final class AuthyCodeCallback implements AuthyCodeListener {
    private final LoginFragment fragment;

    public AuthyCodeCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAuthyCode(String str) {
        // No null or empty check is made here.
        this.fragment.loginWithAuthyToken(str);
    }
}
