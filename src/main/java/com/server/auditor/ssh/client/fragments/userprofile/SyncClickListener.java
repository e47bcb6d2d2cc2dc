package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

/**
 * Forwards each sync click, with the clicked view, to the fragment's handler.
 */
public final class SyncClickListener implements View.OnClickListener {
    private final UserInfoFragment fragment;

    public SyncClickListener(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onSyncClicked(view);
    }
}
