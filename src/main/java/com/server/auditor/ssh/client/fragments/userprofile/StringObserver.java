/*
 * Lifecycle observer that casts each new value to String and passes it, with the captured
 * fragment, to a static UserInfoFragment handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.Observer;

public final class StringObserver implements Observer {
    private final UserInfoFragment fragment;

    public StringObserver(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        UserInfoFragment.onStringChanged(this.fragment, (String) obj);
    }
}
