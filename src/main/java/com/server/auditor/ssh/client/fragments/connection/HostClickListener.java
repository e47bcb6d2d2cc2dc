/*
 * Routes each click to the static BaseHostFragment.onClick, passing the captured fragment along
 * with the clicked view.
 */
package com.server.auditor.ssh.client.fragments.connection;

import android.view.View;

public final class HostClickListener implements View.OnClickListener {

    private final BaseHostFragment fragment;

    public HostClickListener(BaseHostFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        BaseHostFragment.onClick(this.fragment, view);
    }
}
