/*
 * Creates the group editor for a new group, optionally inside an existing group whose id goes into
 * the arguments under "group_id", and supplies the create-group title.
 */
package com.server.auditor.ssh.client.fragments.group;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connection.BaseGroupFragment;

public class NewGroupFragment extends BaseGroupFragment {

    /**
     * @param id group in which new group should be created
     */
    public static NewGroupFragment newInstance(@Nullable Long id) {
        NewGroupFragment fragment = new NewGroupFragment();

        // With a null id no arguments bundle is set at all, so getArguments() returns null for
        // this fragment.
        if (id != null) {
            Bundle bundleFragment = new Bundle();
            bundleFragment.putLong("group_id", id);
            fragment.setArguments(bundleFragment);
        }

        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.create_new_group;
    }
}
