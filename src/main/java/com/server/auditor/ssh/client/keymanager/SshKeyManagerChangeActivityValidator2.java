/*
 * Provides a single reusable Validator that casts the value to String and defers to a static check
 * on SshKeyManagerChangeActivity; input that is not a String throws ClassCastException.
 */
package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class SshKeyManagerChangeActivityValidator2 implements Validator {
    public static final SshKeyManagerChangeActivityValidator2 INSTANCE = new SshKeyManagerChangeActivityValidator2();

    private SshKeyManagerChangeActivityValidator2() {
    }

    @Override
    public final boolean validate(Object obj) {
        return SshKeyManagerChangeActivity._lambda$CZgq6rrZDGE6TowqADBPv_AY63o((String) obj);
    }
}
