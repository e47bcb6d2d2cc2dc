/*
 * Shared stateless validator delegating to HostnameEditorLayout.isNotEmpty; the input is cast to
 * String, so a non-String value throws ClassCastException.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.widget.validation.Validator;

public final class NotEmptyHostnameValidator implements Validator {
    public static final NotEmptyHostnameValidator INSTANCE = new NotEmptyHostnameValidator();

    private NotEmptyHostnameValidator() {
    }

    @Override
    public final boolean validate(Object obj) {
        return HostnameEditorLayout.isNotEmpty((String) obj);
    }
}
