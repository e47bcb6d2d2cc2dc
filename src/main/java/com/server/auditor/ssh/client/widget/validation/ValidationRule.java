package com.server.auditor.ssh.client.widget.validation;

/**
 * A check on any value; FieldValidator passes it the field text.
 */
public interface ValidationRule extends Validator<Object> {
}
