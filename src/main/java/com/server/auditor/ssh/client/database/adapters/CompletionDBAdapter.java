/*
 * Maps completion rows to CompletionDBModel for the generic DbAdapterAbstract operations. Both
 * factory methods build the model straight from the cursor, because a completion row holds only
 * command, counter and updated columns and no reference that would need turning into a server id.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.CompletionDBModel;

/**
 * Adapter for the "completion" table.
 */
public class CompletionDBAdapter extends DbAdapterAbstract<CompletionDBModel> {

    public static final String TABLE = "completion";

    public CompletionDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public CompletionDBModel createItemFromCursor(Cursor cursor) {
        return new CompletionDBModel(cursor);
    }

    @Override
    public CompletionDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new CompletionDBModel(cursor);
    }
}
