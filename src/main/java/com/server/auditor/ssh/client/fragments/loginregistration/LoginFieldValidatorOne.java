/*
 * A shared, stateless Validator that casts its input to String and returns LoginFragment's first
 * field check on it, so a non-String input throws ClassCastException.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class LoginFieldValidatorOne implements Validator {
    public static final LoginFieldValidatorOne INSTANCE = new LoginFieldValidatorOne();

    private LoginFieldValidatorOne() {
    }

    @Override
    public final boolean validate(Object obj) {
        return LoginFragment.validateFieldOne((String) obj);
    }
}
