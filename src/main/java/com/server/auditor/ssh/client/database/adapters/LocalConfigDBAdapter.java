/*
 * Maps local_config rows to LocalConfigDBModel without rewriting any references, so both cursor
 * factories build the same plain model. Querying, inserting and the content URI come from the base
 * adapter, keyed by the table name that getTable returns.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;

/**
 * Adapter for the "local_config" table.
 */
public class LocalConfigDBAdapter extends DbAdapterAbstract<LocalConfigDBModel> {

    public static final String TABLE = "local_config";

    public LocalConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public LocalConfigDBModel createItemFromCursor(Cursor cursor) {
        return new LocalConfigDBModel(cursor);
    }

    /**
     * No links to other tables are resolved for this table.
     */
    @Override
    public LocalConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new LocalConfigDBModel(cursor);
    }
}
