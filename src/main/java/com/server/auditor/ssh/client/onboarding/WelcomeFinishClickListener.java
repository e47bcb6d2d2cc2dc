/*
 * Forwards each click to the held WelcomeActivity's onFinishClick, passing along the clicked view.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class WelcomeFinishClickListener implements View.OnClickListener {

    private final WelcomeActivity activity;

    public WelcomeFinishClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        activity.onFinishClick(v);
    }
}
