/*
 * A Kotlin one-argument function that takes the internet check result as a Boolean and passes it,
 * with the held LoginFragment, to that fragment's static handler.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

public final class InternetCheckedCallback implements kotlin.jvm.functions.Function1 {
    private final LoginFragment fragment;

    public InternetCheckedCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object obj) {
        return LoginFragment.onInternetChecked(this.fragment, (Boolean) obj);
    }
}
