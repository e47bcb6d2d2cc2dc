/*
 * Edit-mode counterpart of AddVariableListener: it captures the list position of the variable
 * being edited, and when VariableEditFragment returns a Pair it calls updateVariable with that
 * fixed position.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.util.Pair;

import com.server.auditor.ssh.client.fragments.variables.VariableEditFragment;

public final class UpdateVariableListener implements VariableEditFragment.VariableCreateListener {
    private final EnvironmentVariablesEditorLayout layout;
    private final int position;

    public UpdateVariableListener(EnvironmentVariablesEditorLayout environmentVariablesEditorLayout, int i) {
        this.layout = environmentVariablesEditorLayout;
        this.position = i;
    }

    @Override
    public final void onCreateVariable(Pair pair) {
        this.layout.updateVariable(this.position, pair);
    }
}
