/*
 * Stateless validator shared through the single INSTANCE. validate casts its argument to String
 * and returns the import fragment's static non-empty check.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class IsNotEmptyValidator implements Validator {
    public static final IsNotEmptyValidator INSTANCE = new IsNotEmptyValidator();

    private IsNotEmptyValidator() {
    }

    @Override
    public final boolean validate(Object obj) {
        return AwsImportFragment.lambdaIsNotEmpty((String) obj);
    }
}
