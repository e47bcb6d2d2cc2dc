/*
 * Reads and writes host groups through the content resolver held by the base adapter, turning each
 * row into a GroupDBModel. Sync reads use the external-references factory, which rewrites the
 * parent group, ssh config and telnet config links through the adapter of each target table.
 * getChildGroups supplies the child lists that GroupDBModel walks when it counts nested hosts.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;

import java.util.List;

/**
 * Adapter for the "group_table" table.
 */
public class GroupDBAdapter extends DbAdapterAbstract<GroupDBModel> {

    public static final String TABLE = "group_table";

    public GroupDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public GroupDBModel createItemFromCursor(Cursor cursor) {
        return new GroupDBModel(cursor);
    }

    @Override
    public GroupDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        GroupDBModel model = new GroupDBModel(cursor);
        AppComponent component = AppComponent.getInstance();
        // The parent link points into this same table, so this adapter resolves it rather than
        // another one.
        model.setParentGroupId(toRemoteReference(this, model.getParentGroupId()));
        model.setSshConfigId(toRemoteReference(component.getSshConfigDBAdapter(),
                model.getSshConfigId()));
        model.setTelnetConfigId(toRemoteReference(component.getTelnetConfigDBAdapter(),
                model.getTelnetConfigId()));
        return model;
    }

    /** The groups directly inside this one that are not deleted. */
    public List<GroupDBModel> getChildGroups(long parentGroupId) {
        // A group whose parent_group_id is NULL never matches any id here. Deleted children are
        // skipped, and so are any hosts beneath them in the nested count.
        return getItemList("parent_group_id=? AND " + SyncBaseModel.COLUMN_STATUS + "!=?",
                String.valueOf(parentGroupId), String.valueOf(SyncBaseModel.STATUS_DELETED));
    }
}
