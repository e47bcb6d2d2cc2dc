/*
 * Provides one shared, stateless Validator that casts its input to String and returns what a
 * static check on SshKeyGenActivity decides; input that is not a String throws ClassCastException.
 */
package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class SshKeyGenActivityValidator implements Validator {
    public static final SshKeyGenActivityValidator INSTANCE = new SshKeyGenActivityValidator();

    private SshKeyGenActivityValidator() {
    }

    @Override
    public final boolean validate(Object obj) {
        return SshKeyGenActivity._lambda$bL5iHLbemiFm_hCP2wHe8L0Gk_Y((String) obj);
    }
}
