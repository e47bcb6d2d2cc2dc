/*
 * Turns group ids from a connection action listener into group records loaded through the app-wide
 * group database adapter, then hands them to the subclass's abstract callbacks. A single selected
 * id goes to onGroupDeleted, and a batch of ids is filtered, loaded and passed to onGroupsDeleted.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.f.ConnectionActionListener;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupActionHandler implements ConnectionActionListener {

    @Override
    public void onItemSelected(long id) {
        GroupDBModel group = AppComponent.getInstance().getGroupDBAdapter()
                .getItemByLocalId(id);
        this.onGroupDeleted(group);
    }

    public abstract void onGroupDeleted(GroupDBModel group);

    @Override
    public void deleteItems(long[] ids) {
        List<GroupDBModel> groups = new ArrayList<>();
        Long parentGroupId = null;
        for (long id : ids) {
            // Ids of zero or below are skipped without a lookup.
            if (id <= 0)
                continue;
            GroupDBModel group = AppComponent.getInstance().getGroupDBAdapter()
                    .getItemByLocalId(id);
            groups.add(group);
            // The parent id comes from the first group kept. For example, ids {0, 5, 9} report the
            // parent of group 5, even if group 9 has a different parent.
            if (parentGroupId == null)
                parentGroupId = group.getParentGroupId();
        }
        // An empty array, or one where every id is skipped, fires no callback.
        if (groups.size() > 0)
            this.onGroupsDeleted(groups, parentGroupId);
    }

    public abstract void onGroupsDeleted(List<GroupDBModel> groups, Long parentGroupId);
}
