/*
 * Maps tag rows to TagDBModel without rewriting any references, and looks tags up by exact title
 * among those that are not deleted.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * Adapter for the "tag" table.
 */
public class TagDBAdapter extends DbAdapterAbstract<TagDBModel> {

    public static final String TABLE = "tag";

    public TagDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public TagDBModel createItemFromCursor(Cursor cursor) {
        return new TagDBModel(cursor);
    }

    @Override
    public TagDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new TagDBModel(cursor);
    }

    /** The tag with this title that is not deleted, or null. */
    public TagDBModel getDBItemByLabel(String label) {
        // A null label is bound as "" and so matches only empty titles. If several live tags share
        // the title, getFirstItem decides which one comes back; null means no match.
        return getFirstItem("title=? AND " + SyncBaseModel.COLUMN_STATUS + "!=?",
                label == null ? "" : label, String.valueOf(SyncBaseModel.STATUS_DELETED));
    }
}
