/*
 * A Runnable that calls finishWithSettings on the held RegistrationFragment when run, so that step
 * can be posted for later execution.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

public final class RegistrationFragmentFinishRunnable implements Runnable {
    private final RegistrationFragment fragment;

    public RegistrationFragmentFinishRunnable(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.finishWithSettings();
    }
}
