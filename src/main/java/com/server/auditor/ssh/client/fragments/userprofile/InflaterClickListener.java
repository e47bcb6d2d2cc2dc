/*
 * Click listener that binds a fragment and a LayoutInflater, then forwards both with the clicked
 * view to a static UserInfoFragment handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.LayoutInflater;
import android.view.View;

public final class InflaterClickListener implements View.OnClickListener {
    /**
     * The inflater is captured at construction so the handler can use it when the click arrives.
     */
    private final LayoutInflater inflater;

    private final UserInfoFragment fragment;

    public InflaterClickListener(UserInfoFragment fragment, LayoutInflater layoutInflater) {
        this.fragment = fragment;
        this.inflater = layoutInflater;
    }

    @Override
    public final void onClick(View view) {
        UserInfoFragment.onInflaterClicked(this.fragment, this.inflater, view);
    }
}
