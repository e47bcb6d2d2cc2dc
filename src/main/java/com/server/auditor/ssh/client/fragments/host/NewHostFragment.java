/*
 * Opens the shared host editor for a new host, optionally inside a group whose id is stored under
 * "group_id"; saving adds no extra step and the title is the new-host string.
 */
package com.server.auditor.ssh.client.fragments.host;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connection.HostEditorFragment;

public class NewHostFragment extends HostEditorFragment {

    /**
     * @param id group in which new host should be created
     */
    public static NewHostFragment newInstance(Long id) {
        NewHostFragment fragment = new NewHostFragment();

        // A null id leaves the fragment with no arguments bundle at all.
        if (id != null) {
            Bundle bundleFragment = new Bundle();
            bundleFragment.putLong("group_id", id);
            fragment.setArguments(bundleFragment);
        }

        return fragment;
    }

    @Override
    protected void onHostSaved(long hostDatabaseId) {

    }

    @Override
    public int getTitleRes() {
        return R.string.new_host_menu_item;
    }
}
