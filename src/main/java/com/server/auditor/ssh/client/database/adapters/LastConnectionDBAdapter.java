package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;

import java.util.List;

/**
 * Adapter for the "last_connection" table: history entries made on this device, kept until they
 * are uploaded (deleted ones until the server has dropped them).
 */
public class LastConnectionDBAdapter extends DbAdapterAbstract<LastConnectionDbModel> {

    public static final String TABLE = "last_connection";

    public LastConnectionDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public LastConnectionDbModel createItemFromCursor(Cursor cursor) {
        return new LastConnectionDbModel(cursor);
    }

    @Override
    public LastConnectionDbModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new LastConnectionDbModel(cursor);
    }

    /** Every entry, deleted ones included. */
    public List<LastConnectionDbModel> getFullItemsList() {
        return getItemList(null);
    }
}
