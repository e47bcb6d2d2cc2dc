package com.server.auditor.ssh.client.widget.validation;

/**
 * A check on one value, typically the text of an input field.
 */
public interface Validator<T> {

    boolean validate(T value);
}
