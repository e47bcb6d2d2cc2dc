/*
 * Provides a shared, stateless Validator that casts its input to String and returns the result of
 * a static check on SshKeyManagerChangeActivity; input that is not a String throws
 * ClassCastException.
 */
package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class SshKeyManagerChangeActivityValidator1 implements Validator {
    public static final SshKeyManagerChangeActivityValidator1 INSTANCE = new SshKeyManagerChangeActivityValidator1();

    private SshKeyManagerChangeActivityValidator1() {
    }

    @Override
    public final boolean validate(Object obj) {
        return SshKeyManagerChangeActivity._lambda$8hL5PFnhkXE3FIYHAEs3y1Pcnw0((String) obj);
    }
}
