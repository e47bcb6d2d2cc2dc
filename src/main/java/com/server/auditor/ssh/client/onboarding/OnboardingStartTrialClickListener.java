/*
 * Stateless click listener shared through the single INSTANCE; each click calls the static
 * OnboardingActivity.startTrialRegistrationAndFinish with the clicked view.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class OnboardingStartTrialClickListener implements View.OnClickListener {

    public static final OnboardingStartTrialClickListener INSTANCE =
            new OnboardingStartTrialClickListener();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private OnboardingStartTrialClickListener() {
        super();
    }

    @Override public final void onClick(View v) {
        OnboardingActivity.startTrialRegistrationAndFinish(v);
    }
}
