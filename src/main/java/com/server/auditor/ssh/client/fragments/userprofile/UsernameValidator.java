/*
 * Stateless validation rule, shared through INSTANCE, that casts the checked value to String and
 * returns UserInfoFragment.isUsernameValid's verdict.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import com.server.auditor.ssh.client.widget.validation.ValidationRule;

public final class UsernameValidator implements ValidationRule {
    public static final UsernameValidator INSTANCE = new UsernameValidator();

    private UsernameValidator() {
    }

    @Override
    public final boolean validate(Object obj) {
        return UserInfoFragment.isUsernameValid((String) obj);
    }
}
