/*
 * Validator bound to one HostListFragment that casts its input to String and answers with
 * HostListFragment.validateInput3 for that fragment.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class HostListFragmentValidator3 implements Validator {
    private final HostListFragment fragment;

    public HostListFragmentValidator3(HostListFragment hostListFragment) {
        this.fragment = hostListFragment;
    }

    @Override
    public final boolean validate(Object obj) {
        // Input that is not a String fails the cast with ClassCastException.
        return HostListFragment.validateInput3(this.fragment, (String) obj);
    }
}
