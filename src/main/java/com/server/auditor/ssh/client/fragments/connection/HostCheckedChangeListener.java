/*
 * Forwards each check-state change of a CompoundButton to the static
 * BaseHostFragment.onCheckedChanged, prepending the fragment and the TextView captured at
 * construction so that handler can act on both.
 */
package com.server.auditor.ssh.client.fragments.connection;

import android.widget.CompoundButton;
import android.widget.TextView;

public final class HostCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private final BaseHostFragment fragment;
    private final TextView textView;

    public HostCheckedChangeListener(BaseHostFragment fragment, TextView textView) {
        this.fragment = fragment;
        this.textView = textView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        BaseHostFragment.onCheckedChanged(this.fragment, this.textView, button, isChecked);
    }
}
