/*
 * Creates the group editor in edit mode: the factory puts the group id under "edit_group_model_id"
 * in the arguments, unboxing it so a null id throws, and the title is the edit-group string.
 */
package com.server.auditor.ssh.client.fragments.group;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connection.BaseGroupFragment;

public class EditGroupFragment extends BaseGroupFragment {
    public static EditGroupFragment newInstance(Long id) {
        EditGroupFragment fragment = new EditGroupFragment();
        Bundle bundleFragment = new Bundle();
        bundleFragment.putLong("edit_group_model_id", id);
        fragment.setArguments(bundleFragment);
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.edit_group_fragment;
    }
}
