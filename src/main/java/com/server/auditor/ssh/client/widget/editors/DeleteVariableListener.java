/*
 * Receives a row index from the VariablesAdapter's delete callback and passes it straight to the
 * owning layout's removeVariable, with no bounds check made here.
 */
package com.server.auditor.ssh.client.widget.editors;

public final class DeleteVariableListener
        implements EnvironmentVariablesEditorLayout.VariablesAdapter.OnVariableDeleteListener {
    private final EnvironmentVariablesEditorLayout layout;

    public DeleteVariableListener(EnvironmentVariablesEditorLayout environmentVariablesEditorLayout) {
        this.layout = environmentVariablesEditorLayout;
    }

    @Override
    public final void onVariableDeleteClick(int i) {
        this.layout.removeVariable(i);
    }
}
