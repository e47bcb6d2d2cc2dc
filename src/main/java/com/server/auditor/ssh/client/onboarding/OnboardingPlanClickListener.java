/*
 * Passes each click straight to the held OnboardingActivity's onPlanClick, with the clicked view,
 * so plan handling stays in the activity.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class OnboardingPlanClickListener implements View.OnClickListener {

    private final OnboardingActivity activity;

    public OnboardingPlanClickListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override public final void onClick(final View v) {
        activity.onPlanClick(v);
    }
}
