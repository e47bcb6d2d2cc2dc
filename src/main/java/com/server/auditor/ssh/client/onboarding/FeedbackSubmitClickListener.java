/*
 * Forwards submit clicks to the held FeedbackContainerFragment's onSubmitClick, passing the
 * clicked view so the fragment owns all submit handling.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class FeedbackSubmitClickListener implements View.OnClickListener {

    private final FeedbackContainerFragment fragment;

    public FeedbackSubmitClickListener(FeedbackContainerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.onSubmitClick(v);
    }
}
