/*
 * Forwards create-account clicks to the held WelcomeActivity's onCreateAccountClick, passing along
 * the clicked view unchanged.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class WelcomeCreateAccountClickListener implements View.OnClickListener {

    private final WelcomeActivity activity;

    public WelcomeCreateAccountClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        activity.onCreateAccountClick(v);
    }
}
