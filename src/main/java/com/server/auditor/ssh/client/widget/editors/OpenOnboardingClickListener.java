package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

/**
 * Forwards the click to the layout's static onboarding opener, passing the clicked view.
 */
public final class OpenOnboardingClickListener implements View.OnClickListener {
    private final ChainingHostsEditorLayout layout;

    public OpenOnboardingClickListener(ChainingHostsEditorLayout chainingHostsEditorLayout) {
        this.layout = chainingHostsEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        ChainingHostsEditorLayout.openOnboarding(view);
    }
}
