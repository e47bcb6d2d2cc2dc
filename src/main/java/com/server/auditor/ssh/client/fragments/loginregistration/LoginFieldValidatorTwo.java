/*
 * A shared, stateless Validator that casts its input to String and returns LoginFragment's second
 * field check on it, so a non-String input throws ClassCastException.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class LoginFieldValidatorTwo implements Validator {
    public static final LoginFieldValidatorTwo INSTANCE = new LoginFieldValidatorTwo();

    private LoginFieldValidatorTwo() {
    }

    @Override
    public final boolean validate(Object obj) {
        return LoginFragment.validateFieldTwo((String) obj);
    }
}
