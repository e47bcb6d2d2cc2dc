package com.server.auditor.ssh.client.fragments.loginregistration;

/**
 * Posted when registration finds that the e-mail already has an account, so the login screen
 * can take over with that address.
 */
public class ExistingAccountEvent {
    private final String email;

    public ExistingAccountEvent(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
