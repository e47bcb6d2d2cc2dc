/*
 * Shared stateless click handler whose every click passes the clicked view to
 * SnippetEditorLayout's static openOnboarding.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

public final class SnippetClickListener implements View.OnClickListener {
    public static final SnippetClickListener INSTANCE = new SnippetClickListener();

    private SnippetClickListener() {
    }

    @Override
    public final void onClick(View view) {
        SnippetEditorLayout.openOnboarding(view);
    }
}
