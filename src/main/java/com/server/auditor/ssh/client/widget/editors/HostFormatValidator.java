/*
 * Stateless shared validator that accepts a value when HostFormatChecker.isValidHost does; the
 * value is cast to String, so any other type throws ClassCastException.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.utils.HostFormatChecker;
import com.server.auditor.ssh.client.widget.validation.Validator;

public final class HostFormatValidator implements Validator {
    public static final HostFormatValidator INSTANCE = new HostFormatValidator();

    private HostFormatValidator() {
    }

    @Override
    public final boolean validate(Object obj) {
        return HostFormatChecker.isValidHost((String) obj);
    }
}
