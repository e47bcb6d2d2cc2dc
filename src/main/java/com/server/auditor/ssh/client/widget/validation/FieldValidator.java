package com.server.auditor.ssh.client.widget.validation;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Runs validators against the current text of one field. validate shows the given error on the
 * field when the check fails (and clears it when it passes); isValid only answers.
 */
public class FieldValidator {

    private final MaterialEditText field;

    public FieldValidator(MaterialEditText field) {
        this.field = field;
    }

    public boolean validate(int errorRes, Validator<? super String> validator) {
        boolean valid = isValid(validator);
        field.setError(valid ? null : field.getContext().getString(errorRes));
        return valid;
    }

    public boolean isValid(Validator<? super String> validator) {
        return validator.validate(field.getText() == null ? "" : field.getText().toString());
    }
}
