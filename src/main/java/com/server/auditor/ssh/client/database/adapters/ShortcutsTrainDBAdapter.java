/*
 * Maps shortcuts_train rows to ShortcutsTrainDBModel without rewriting any references. It also
 * adds getMinOrder, a single aggregate query over the sort_order column through the base adapter's
 * content URI.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

/**
 * Adapter for the "shortcuts_train" table.
 */
public class ShortcutsTrainDBAdapter extends DbAdapterAbstract<ShortcutsTrainDBModel> {

    public static final String TABLE = "shortcuts_train";

    public ShortcutsTrainDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public ShortcutsTrainDBModel createItemFromCursor(Cursor cursor) {
        return new ShortcutsTrainDBModel(cursor);
    }

    @Override
    public ShortcutsTrainDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new ShortcutsTrainDBModel(cursor);
    }

    /** The lowest sort order of the stored groups, 0 when there are none. */
    public double getMinOrder() {
        // The projection is an SQL aggregate, so the provider returns one row with one column.
        // With stored orders 3, -1.5 and 2, the value read is -1.5.
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{"min(sort_order)"},
                null, null, null);
        // ContentResolver.query can return null, for example when the provider is unavailable;
        // that case gives the same 0 as an empty table.
        if (cursor == null) {
            return 0;
        }
        try {
            // MIN over no rows yields one NULL value rather than no row, hence the isNull check.
            // The finally block closes the cursor on every path, including an exception from
            // getDouble.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getDouble(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
