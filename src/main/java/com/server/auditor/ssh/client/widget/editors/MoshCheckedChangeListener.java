/*
 * Passes both the toggled CompoundButton and its new checked state unchanged to
 * MoshEditorLayout.onMoshCheckedChanged, so the layout sees exactly what the switch reported.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.widget.CompoundButton;

public final class MoshCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final MoshEditorLayout layout;

    public MoshCheckedChangeListener(MoshEditorLayout moshEditorLayout) {
        this.layout = moshEditorLayout;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.layout.onMoshCheckedChanged(compoundButton, z);
    }
}
