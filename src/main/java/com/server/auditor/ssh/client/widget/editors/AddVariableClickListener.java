package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

/**
 * Forwards the add button click to the layout's handler along with the clicked view.
 */
public final class AddVariableClickListener implements View.OnClickListener {
    private final EnvironmentVariablesEditorLayout layout;

    public AddVariableClickListener(EnvironmentVariablesEditorLayout environmentVariablesEditorLayout) {
        this.layout = environmentVariablesEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        this.layout.onAddClick(view);
    }
}
