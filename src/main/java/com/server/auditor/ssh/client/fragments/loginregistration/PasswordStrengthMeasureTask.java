/*
 * Packs a password and a MutableLiveData so that PasswordStrengthStatusViewModel.measureStrength
 * can run later as a Runnable, on whatever executor or thread receives it.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.lifecycle.MutableLiveData;

public final class PasswordStrengthMeasureTask implements Runnable {
    /**
     * Captured at construction, so later edits to the input field do not change what is measured.
     */
    private final String password;
    private final MutableLiveData liveData;

    public PasswordStrengthMeasureTask(String password, MutableLiveData liveData) {
        this.password = password;
        this.liveData = liveData;
    }

    @Override
    public final void run() {
        RegistrationFragment.PasswordStrengthStatusViewModel.measureStrength(this.password, this.liveData);
    }
}
