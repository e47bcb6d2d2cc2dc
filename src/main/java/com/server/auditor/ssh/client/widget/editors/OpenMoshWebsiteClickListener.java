/*
 * Bound to one MoshEditorLayout at construction; each click calls that layout's instance method
 * openMoshWebsite, passing the clicked view along unchanged.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

/**
 * Forwards the click to the layout's handler.
 */
public final class OpenMoshWebsiteClickListener implements View.OnClickListener {
    private final MoshEditorLayout layout;

    public OpenMoshWebsiteClickListener(MoshEditorLayout moshEditorLayout) {
        this.layout = moshEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        this.layout.openMoshWebsite(view);
    }
}
