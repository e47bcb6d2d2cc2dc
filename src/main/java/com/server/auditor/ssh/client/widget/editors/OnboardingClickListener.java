/*
 * Single shared click handler with no state that sends the clicked view to
 * EnvironmentVariablesEditorLayout's static openOnboarding.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

public final class OnboardingClickListener implements View.OnClickListener {
    public static final OnboardingClickListener INSTANCE = new OnboardingClickListener();

    private OnboardingClickListener() {
    }

    @Override
    public final void onClick(View view) {
        EnvironmentVariablesEditorLayout.openOnboarding(view);
    }
}
