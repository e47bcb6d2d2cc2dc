package com.server.auditor.ssh.client.widget.editors;

import android.widget.CompoundButton;

public final class MoshCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final MoshEditorLayout layout;

    public MoshCheckedChangeListener(MoshEditorLayout moshEditorLayout) {
        this.layout = moshEditorLayout;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Passes the toggled button and its new checked state to the layout's static handler.
        MoshEditorLayout.onMoshCheckedChanged(this.layout, compoundButton, z);
    }
}
