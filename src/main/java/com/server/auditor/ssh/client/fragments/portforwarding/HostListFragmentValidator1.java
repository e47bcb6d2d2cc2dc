/*
 * Stateless validator, shared through INSTANCE, that casts its input to String and returns the
 * result of HostListFragment.validateName1.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class HostListFragmentValidator1 implements Validator {
    public static final HostListFragmentValidator1 INSTANCE = new HostListFragmentValidator1();

    /**
     * Private so that INSTANCE stays the only object of this class.
     */
    private HostListFragmentValidator1() {
    }

    @Override
    public final boolean validate(Object obj) {
        return HostListFragment.validateName1((String) obj);
    }
}
