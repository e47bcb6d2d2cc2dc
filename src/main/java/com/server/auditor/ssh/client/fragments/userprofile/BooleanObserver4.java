/*
 * Lifecycle observer that casts each new value to Boolean and passes it, with the captured
 * fragment, to its own static UserInfoFragment handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.Observer;

public final class BooleanObserver4 implements Observer {
    private final UserInfoFragment fragment;

    public BooleanObserver4(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        // A value that is not a Boolean throws ClassCastException, and null is passed on as null.
        UserInfoFragment.onBooleanObserver4Changed(this.fragment, (Boolean) obj);
    }
}
