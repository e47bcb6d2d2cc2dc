/*
 * Stateless singleton click handler; it needs no layout reference because
 * ChainingHostsEditorLayout.onOpenEditorClick is static and receives only the clicked view.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

public final class OpenEditorClickListener implements View.OnClickListener {
    public static final OpenEditorClickListener INSTANCE = new OpenEditorClickListener();

    private OpenEditorClickListener() {
    }

    @Override
    public final void onClick(View view) {
        ChainingHostsEditorLayout.onOpenEditorClick(view);
    }
}
