/*
 * Stateless validator, shared through INSTANCE, that casts its input to String and returns the
 * result of HostListFragment.validateInput4.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class HostListFragmentValidator4 implements Validator {
    public static final HostListFragmentValidator4 INSTANCE = new HostListFragmentValidator4();

    /**
     * Private so that INSTANCE stays the only object of this class.
     */
    private HostListFragmentValidator4() {
    }

    @Override
    public final boolean validate(Object obj) {
        return HostListFragment.validateInput4((String) obj);
    }
}
