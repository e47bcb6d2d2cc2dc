/*
 * View click handler created per row: it stores the adapter and the row position at construction,
 * and a click reports both that position and the view to onDeleteClicked.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

public final class VariableDeleteClickListener implements View.OnClickListener {
    private final EnvironmentVariablesEditorLayout.VariablesAdapter adapter;
    private final int position;

    public VariableDeleteClickListener(EnvironmentVariablesEditorLayout.VariablesAdapter variablesAdapter, int i) {
        this.adapter = variablesAdapter;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.onDeleteClicked(this.position, view);
    }
}
