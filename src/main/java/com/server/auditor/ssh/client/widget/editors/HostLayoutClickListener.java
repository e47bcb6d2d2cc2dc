/*
 * Holds one ChainingHostsEditorLayout from construction and calls its instance method
 * onHostLayoutClick with the clicked view, so each layout gets its own listener instance.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

/**
 * Forwards host row clicks to the owning layout's handler.
 */
public final class HostLayoutClickListener implements View.OnClickListener {
    private final ChainingHostsEditorLayout layout;

    public HostLayoutClickListener(ChainingHostsEditorLayout chainingHostsEditorLayout) {
        this.layout = chainingHostsEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        this.layout.onHostLayoutClick(view);
    }
}
