/*
 * Forwards each click to OnboardingActivity.openPremiumFeatures with the clicked view, using the
 * activity passed to the constructor.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class OnboardingOpenPremiumClickListener implements View.OnClickListener {

    private final OnboardingActivity activity;

    public OnboardingOpenPremiumClickListener(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        activity.openPremiumFeatures(v);
    }
}
