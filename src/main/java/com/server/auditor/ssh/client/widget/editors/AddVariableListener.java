/*
 * Receives a variable created in VariableEditFragment as a raw Pair and hands it to the editor
 * layout's addVariable; unlike UpdateVariableListener it holds no list position.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.util.Pair;

import com.server.auditor.ssh.client.fragments.variables.VariableEditFragment;

public final class AddVariableListener implements VariableEditFragment.VariableCreateListener {
    private final EnvironmentVariablesEditorLayout layout;

    public AddVariableListener(EnvironmentVariablesEditorLayout environmentVariablesEditorLayout) {
        this.layout = environmentVariablesEditorLayout;
    }

    @Override
    public final void onCreateVariable(Pair pair) {
        this.layout.addVariable(pair);
    }
}
