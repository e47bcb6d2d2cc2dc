/*
 * LiveData observer that forwards each change, as a Boolean, to the static handleChanged of the
 * fragment it was built with.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.arch.lifecycle.Observer;

public final class ShortcutsFragmentObserver implements Observer {
    private final ShortcutsFragment fragment;

    public ShortcutsFragmentObserver(ShortcutsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object o) {
        // A value that is not a Boolean fails the cast with a ClassCastException.
        ShortcutsFragment.handleChanged(this.fragment, (Boolean) o);
    }
}
