/*
 * Models a host group with a title, an optional parent group and optional ssh and telnet config
 * links, converting to and from its table row. The three link fields are boxed, so a missing link
 * reads and writes as NULL. getCountAllNestedHosts walks down the group tree through
 * GroupDBAdapter.getChildGroups. At each level it adds the host count from the hosts adapter.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.f.SyncBaseModel;

import java.util.List;

/**
 * A host group; groups nest through parent_group_id and may carry ssh and telnet configs that
 * their hosts inherit.
 */
public class GroupDBModel extends SyncBaseModel {

    private String mTitle;
    private Long mParentGroupId;
    private Long mSshConfigId;
    private Long mTelnetConfigId;

    public GroupDBModel(String title) {
        mTitle = title;
    }

    public GroupDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mParentGroupId = getLong(cursor, "parent_group_id");
        mSshConfigId = getLong(cursor, "ssh_config_id");
        mTelnetConfigId = getLong(cursor, "telnet_config_id");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("parent_group_id", mParentGroupId);
        values.put("ssh_config_id", mSshConfigId);
        values.put("telnet_config_id", mTelnetConfigId);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Long getParentGroupId() {
        return mParentGroupId;
    }

    public void setParentGroupId(Long parentGroupId) {
        mParentGroupId = parentGroupId;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public void setTelnetConfigId(Long telnetConfigId) {
        mTelnetConfigId = telnetConfigId;
    }

    /** Hosts (not deleted) in this group and in all groups nested below it. */
    public int getCountAllNestedHosts() {
        // The walk starts at this group's own database id at depth 0. For a group holding 2 hosts,
        // with a child holding 3 and a grandchild holding 1, the result is 6.
        return countNestedHosts(mIdInDatabase, 0);
    }

    private static int countNestedHosts(long groupId, int depth) {
        AppComponent component = AppComponent.getInstance();
        // Each call first counts the hosts directly in groupId, so even a group at the depth bound
        // contributes its own hosts.
        int count = component.getHostsDBAdapter().getItemsCountWhichNotDeleted(groupId);
        // The depth bound guards against a parent cycle in corrupt data.
        if (depth > 64) {
            return count;
        }
        // Deleted child groups are not returned, so hosts under them are not counted. Each level
        // costs one count query and one child query.
        List<GroupDBModel> children = component.getGroupDBAdapter().getChildGroups(groupId);
        for (GroupDBModel child : children) {
            // Depth grows by one per level. The bound stops descent below depth 65, so levels 0
            // through 65 are counted.
            count += countNestedHosts(child.getIdInDatabase(), depth + 1);
        }
        return count;
    }
}
