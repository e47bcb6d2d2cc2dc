/*
 * Receives the Google Play services credential request result and passes it to the held
 * LoginFragment for handling.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

public final class CredentialResultCallback implements ResultCallback {
    private final LoginFragment fragment;

    public CredentialResultCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Result result) {
        // The cast expects a CredentialRequestResult, so any other Result type throws
        // ClassCastException.
        this.fragment.onCredentialRetrieved((com.google.android.gms.auth.api.credentials.CredentialRequestResult) result);
    }
}
