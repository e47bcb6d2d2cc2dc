/*
 * Sends each click to the held OnboardingActivity's onTrialRegistrationClick, passing the clicked
 * view, so the activity keeps the registration logic.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class OnboardingTrialRegistrationClickListener implements View.OnClickListener {

    private final OnboardingActivity activity;

    public OnboardingTrialRegistrationClickListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        activity.onTrialRegistrationClick(v);
    }
}
