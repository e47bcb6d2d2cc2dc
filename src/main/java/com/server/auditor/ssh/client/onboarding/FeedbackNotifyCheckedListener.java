/*
 * Relays checked-state changes of a compound button to
 * FeedbackContainerFragment.onNotifyCheckedChanged, passing the button and its new state through
 * exactly as received.
 */
package com.server.auditor.ssh.client.onboarding;

import android.widget.CompoundButton;

public final class FeedbackNotifyCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private final FeedbackContainerFragment fragment;

    public FeedbackNotifyCheckedListener(FeedbackContainerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.onNotifyCheckedChanged(buttonView, isChecked);
    }
}
