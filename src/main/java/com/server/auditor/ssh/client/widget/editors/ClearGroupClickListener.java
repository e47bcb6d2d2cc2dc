/*
 * Click handler bound to one ParentGroupEditorLayout; because the handler there is static, each
 * click passes that layout explicitly along with the clicked view.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

public final class ClearGroupClickListener implements View.OnClickListener {
    private final ParentGroupEditorLayout layout;

    public ClearGroupClickListener(ParentGroupEditorLayout parentGroupEditorLayout) {
        this.layout = parentGroupEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        ParentGroupEditorLayout.onClearGroupClick(this.layout, view);
    }
}
