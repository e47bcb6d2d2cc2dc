/*
 * Per-row click handler that fixes the row position when created, so a click reports that stored
 * position, plus the clicked view, to the adapter's onVariableClicked.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

public final class VariableItemClickListener implements View.OnClickListener {
    private final EnvironmentVariablesEditorLayout.VariablesAdapter adapter;
    private final int position;

    public VariableItemClickListener(EnvironmentVariablesEditorLayout.VariablesAdapter variablesAdapter, int i) {
        this.adapter = variablesAdapter;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.onVariableClicked(this.position, view);
    }
}
