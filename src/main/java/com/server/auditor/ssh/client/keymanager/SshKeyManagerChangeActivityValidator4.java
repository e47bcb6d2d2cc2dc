/*
 * Provides one shared Validator instance that casts its argument to String and returns a static
 * check from SshKeyManagerChangeActivity; an argument that is not a String throws
 * ClassCastException.
 */
package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class SshKeyManagerChangeActivityValidator4 implements Validator {
    public static final SshKeyManagerChangeActivityValidator4 INSTANCE = new SshKeyManagerChangeActivityValidator4();

    private SshKeyManagerChangeActivityValidator4() {
    }

    @Override
    public final boolean validate(Object obj) {
        return SshKeyManagerChangeActivity._lambda$didkzHMgQjPbX0WA10In3kAq_ww((String) obj);
    }
}
