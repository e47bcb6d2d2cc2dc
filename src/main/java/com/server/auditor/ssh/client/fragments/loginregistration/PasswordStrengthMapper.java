/*
 * A shared, stateless mapping Function that turns a password String into whatever
 * PasswordStrengthStatusViewModel.computeStrength returns for it.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.core.util.Function;

public final class PasswordStrengthMapper implements Function {
    public static final PasswordStrengthMapper INSTANCE = new PasswordStrengthMapper();

    private PasswordStrengthMapper() {
    }

    @Override
    public final Object apply(Object obj) {
        return RegistrationFragment.PasswordStrengthStatusViewModel.computeStrength((String) obj);
    }
}
