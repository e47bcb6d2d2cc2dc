/*
 * Delivers the GroupDBModel chosen in GroupSelectFragment to ParentGroupEditorLayout's static
 * onGroupSelected, passing the layout held since construction as the explicit receiver; the model
 * is forwarded without any check.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hosts.GroupSelectFragment;

public final class GroupSelectedListener implements GroupSelectFragment.OnGroupSelectListener {
    private final ParentGroupEditorLayout layout;

    public GroupSelectedListener(ParentGroupEditorLayout parentGroupEditorLayout) {
        this.layout = parentGroupEditorLayout;
    }

    @Override
    public final void onGroupSelect(GroupDBModel groupDBModel) {
        ParentGroupEditorLayout.onGroupSelected(this.layout, groupDBModel);
    }
}
