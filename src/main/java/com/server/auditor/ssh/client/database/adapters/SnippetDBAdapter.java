/*
 * Maps snippet rows to SnippetDBModel without rewriting any references. It builds SnippetItem view
 * objects from every snippet that the base adapter reports as not deleted, keeping the order that
 * query returns.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the "snippet" table.
 */
public class SnippetDBAdapter extends DbAdapterAbstract<SnippetDBModel> {

    public static final String TABLE = "snippet";

    public SnippetDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public SnippetDBModel createItemFromCursor(Cursor cursor) {
        return new SnippetDBModel(cursor);
    }

    @Override
    public SnippetDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new SnippetDBModel(cursor);
    }

    /** The snippets that are not deleted. */
    public List<SnippetItem> getAllSnippetItems() {
        List<SnippetItem> items = new ArrayList<>();
        // Each row becomes one SnippetItem; an empty table gives an empty list, not null.
        for (SnippetDBModel model : getItemListWhichNotDeleted()) {
            items.add(new SnippetItem(model));
        }
        return items;
    }
}
