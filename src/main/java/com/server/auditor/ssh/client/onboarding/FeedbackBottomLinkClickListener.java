/*
 * Forwards clicks on the bottom link view to the held FeedbackContainerFragment's
 * onBottomLinkClick, passing the clicked view unchanged.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class FeedbackBottomLinkClickListener implements View.OnClickListener {

    private final FeedbackContainerFragment fragment;

    public FeedbackBottomLinkClickListener(FeedbackContainerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.onBottomLinkClick(v);
    }
}
