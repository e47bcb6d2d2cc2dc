/*
 * A shared, stateless Validator that casts its input to String and returns LoginFragment's third
 * field check on it, so a non-String input throws ClassCastException.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class LoginFieldValidatorThree implements Validator {
    public static final LoginFieldValidatorThree INSTANCE = new LoginFieldValidatorThree();

    private LoginFieldValidatorThree() {
    }

    @Override
    public final boolean validate(Object obj) {
        return LoginFragment.validateFieldThree((String) obj);
    }
}
