/*
 * Routes a click to the static BaseHostFragment.onToggleClick, passing the captured fragment,
 * ToggleButton, index and MaterialEditText ahead of the clicked view. All four are final, so each
 * instance stays bound to one toggle and field pair.
 */
package com.server.auditor.ssh.client.fragments.connection;

import android.view.View;
import android.widget.ToggleButton;

import com.rengwuxian.materialedittext.MaterialEditText;

public final class ToggleClickListener implements View.OnClickListener {

    private final BaseHostFragment fragment;
    private final ToggleButton toggleButton;
    private final int index;
    private final MaterialEditText editText;

    public ToggleClickListener(BaseHostFragment fragment, ToggleButton toggleButton, int index, MaterialEditText editText) {
        this.fragment = fragment;
        this.toggleButton = toggleButton;
        this.index = index;
        this.editText = editText;
    }

    @Override
    public final void onClick(View view) {
        BaseHostFragment.onToggleClick(this.fragment, this.toggleButton, this.index, this.editText, view);
    }
}
