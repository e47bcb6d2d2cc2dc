/*
 * Dialog button adapter that forwards the clicked dialog and button index, plus the captured
 * fragment and action mode, to BaseHostListFragment's static delete-confirmation handler.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.content.DialogInterface;
import android.support.v7.view.ActionMode;

public final class HostListDialogClickListener implements DialogInterface.OnClickListener {
    private final BaseHostListFragment fragment;
    private final ActionMode mode;

    public HostListDialogClickListener(BaseHostListFragment fragment, ActionMode mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BaseHostListFragment.onDeleteConfirmationClicked(fragment, mode, dialog, which);
    }
}
