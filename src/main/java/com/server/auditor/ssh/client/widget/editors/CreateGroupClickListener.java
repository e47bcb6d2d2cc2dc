/*
 * Routes clicks to the static ParentGroupEditorLayout.onCreateGroupClick, supplying the layout
 * captured at construction as the first argument and the clicked view second.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

public final class CreateGroupClickListener implements View.OnClickListener {
    private final ParentGroupEditorLayout layout;

    public CreateGroupClickListener(ParentGroupEditorLayout parentGroupEditorLayout) {
        this.layout = parentGroupEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        ParentGroupEditorLayout.onCreateGroupClick(this.layout, view);
    }
}
