/*
 * Maps ssh_key rows to SshKeyDBModel without rewriting any references. It answers whether a label
 * is already used by a key that is not deleted, and builds the SshKeyInfo list the key views show.
 * Both of those queries leave out rows whose status is the deleted value.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the "ssh_key" table.
 */
public class SshKeyDBAdapter extends DbAdapterAbstract<SshKeyDBModel> {

    public static final String TABLE = "ssh_key";

    public SshKeyDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public SshKeyDBModel createItemFromCursor(Cursor cursor) {
        return new SshKeyDBModel(cursor);
    }

    @Override
    public SshKeyDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new SshKeyDBModel(cursor);
    }

    /** Whether a key that is not deleted already has this label. */
    public boolean isSshKeyExists(String label) {
        // No row is excluded by id, so a key that is already stored always matches its own label.
        // A null label is bound as "" and matches only empty labels, not NULL ones.
        return getItemCount("label=? AND " + SyncBaseModel.COLUMN_STATUS + "!=?",
                label == null ? "" : label, String.valueOf(SyncBaseModel.STATUS_DELETED)) > 0;
    }

    /** The keychain's keys as listed: those that are not deleted. */
    public List<SshKeyInfo> getStorageKeysItemListView() {
        List<SshKeyInfo> keys = new ArrayList<>();
        // Order follows the base query, and each row becomes one SshKeyInfo.
        for (SshKeyDBModel model : getItemListWhichNotDeleted()) {
            keys.add(new SshKeyInfo(model));
        }
        return keys;
    }
}
