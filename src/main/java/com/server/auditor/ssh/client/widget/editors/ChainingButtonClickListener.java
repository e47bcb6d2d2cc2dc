package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

/**
 * Forwards chaining button clicks to the layout's handler together with the clicked view.
 */
public final class ChainingButtonClickListener implements View.OnClickListener {
    private final ChainingHostsEditorLayout layout;

    public ChainingButtonClickListener(ChainingHostsEditorLayout chainingHostsEditorLayout) {
        this.layout = chainingHostsEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        this.layout.onChainingButtonClick(view);
    }
}
