package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

/**
 * Forwards container clicks to the handler of the layout it was built with.
 */
public final class ChainingContainerClickListener implements View.OnClickListener {
    private final ChainingHostsEditorLayout layout;

    public ChainingContainerClickListener(ChainingHostsEditorLayout chainingHostsEditorLayout) {
        this.layout = chainingHostsEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        this.layout.onContainerClick(view);
    }
}
