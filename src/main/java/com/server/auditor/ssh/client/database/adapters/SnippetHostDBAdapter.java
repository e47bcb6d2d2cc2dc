/*
 * Maps snippet_host rows, each linking one snippet to one host, to SnippetHostDBModel. For sync
 * reads both links are rewritten: the host id goes through the hosts adapter and the snippet id
 * through the snippet adapter. Both adapters come from the shared AppComponent instance.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;

/**
 * Adapter for the "snippet_host" table.
 */
public class SnippetHostDBAdapter extends DbAdapterAbstract<SnippetHostDBModel> {

    public static final String TABLE = "snippet_host";

    public SnippetHostDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public SnippetHostDBModel createItemFromCursor(Cursor cursor) {
        return new SnippetHostDBModel(cursor);
    }

    @Override
    public SnippetHostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        SnippetHostDBModel model = new SnippetHostDBModel(cursor);
        // One component lookup serves both rewrites below.
        AppComponent component = AppComponent.getInstance();
        model.setHostId(toRemoteReference(component.getHostsDBAdapter(), model.getHostId()));
        model.setSnippetId(toRemoteReference(component.getSnippetDBAdapter(), model.getSnippetId()));
        return model;
    }
}
