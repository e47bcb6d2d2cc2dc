/*
 * A LiveData observer that takes each emitted strength value as an Integer and passes it, with the
 * held PasswordStrengthBar, to RegistrationFragment's static updater.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.lifecycle.Observer;

import com.server.auditor.ssh.client.widget.PasswordStrengthBar;

public final class PasswordStrengthObserver implements Observer {
    private final PasswordStrengthBar bar;

    public PasswordStrengthObserver(PasswordStrengthBar bar) {
        this.bar = bar;
    }

    @Override
    public final void onChanged(Object obj) {
        RegistrationFragment.updatePasswordStrength(this.bar, (Integer) obj);
    }
}
