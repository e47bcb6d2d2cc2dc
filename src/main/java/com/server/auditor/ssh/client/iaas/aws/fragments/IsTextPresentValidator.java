/*
 * Stateless validator shared through the single INSTANCE. validate casts its argument to String
 * and returns the result of the import fragment's static text-present check.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class IsTextPresentValidator implements Validator {
    public static final IsTextPresentValidator INSTANCE = new IsTextPresentValidator();

    private IsTextPresentValidator() {
    }

    @Override
    public final boolean validate(Object obj) {
        return AwsImportFragment.lambdaIsTextPresent((String) obj);
    }
}
