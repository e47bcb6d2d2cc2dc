/*
 * Wraps a single String, fixed at construction and read through getValue.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

public class StringHolder {
    private String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
