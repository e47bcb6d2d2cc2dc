/*
 * Provides a stateless shared Validator whose verdict comes from a static check on
 * SshKeyManagerChangeActivity, applied to the input cast to String; other input types throw
 * ClassCastException.
 */
package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class SshKeyManagerChangeActivityValidator3 implements Validator {
    public static final SshKeyManagerChangeActivityValidator3 INSTANCE = new SshKeyManagerChangeActivityValidator3();

    private SshKeyManagerChangeActivityValidator3() {
    }

    @Override
    public final boolean validate(Object obj) {
        return SshKeyManagerChangeActivity._lambda$bShwNEoUyJYgmbnLeOeDZRIrVjk((String) obj);
    }
}
