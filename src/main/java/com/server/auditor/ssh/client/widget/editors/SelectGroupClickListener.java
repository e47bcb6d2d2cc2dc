/*
 * Click handler for one ParentGroupEditorLayout that invokes the static onSelectGroupClick with
 * that layout and the clicked view, in that argument order.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

public final class SelectGroupClickListener implements View.OnClickListener {
    private final ParentGroupEditorLayout layout;

    public SelectGroupClickListener(ParentGroupEditorLayout parentGroupEditorLayout) {
        this.layout = parentGroupEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        ParentGroupEditorLayout.onSelectGroupClick(this.layout, view);
    }
}
