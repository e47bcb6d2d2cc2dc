/*
 * A Kotlin one-argument function that casts the connection check result to Boolean and returns
 * whatever the held RegistrationFragment's handler returns for it.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

public final class RegistrationFragmentConnectionCheckedCallback implements kotlin.jvm.functions.Function1 {
    private final RegistrationFragment fragment;

    public RegistrationFragmentConnectionCheckedCallback(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object obj) {
        return this.fragment.onConnectionChecked((Boolean) obj);
    }
}
