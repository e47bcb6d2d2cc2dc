/*
 * Turns the VariablesAdapter's row-click index into a call to the layout's openVariableEditor with
 * the same index; no range check happens here.
 */
package com.server.auditor.ssh.client.widget.editors;

public final class VariableClickListener
        implements EnvironmentVariablesEditorLayout.VariablesAdapter.OnVariableClickListener {
    private final EnvironmentVariablesEditorLayout layout;

    public VariableClickListener(EnvironmentVariablesEditorLayout environmentVariablesEditorLayout) {
        this.layout = environmentVariablesEditorLayout;
    }

    @Override
    public final void onVariableClick(int i) {
        this.layout.openVariableEditor(i);
    }
}
