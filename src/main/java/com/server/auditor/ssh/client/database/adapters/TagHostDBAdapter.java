/*
 * Maps tag_host rows, each joining one tag to one host, to TagHostDBModel. The sync-facing factory
 * rewrites the host id through the hosts adapter and the tag id through the tag adapter. This way
 * both ends of the link are resolved before the model leaves this class.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;

/**
 * Adapter for the "tag_host" table.
 */
public class TagHostDBAdapter extends DbAdapterAbstract<TagHostDBModel> {

    public static final String TABLE = "tag_host";

    public TagHostDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public TagHostDBModel createItemFromCursor(Cursor cursor) {
        return new TagHostDBModel(cursor);
    }

    @Override
    public TagHostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        TagHostDBModel model = new TagHostDBModel(cursor);
        // One component instance supplies both adapters.
        AppComponent component = AppComponent.getInstance();
        model.setHostId(toRemoteReference(component.getHostsDBAdapter(), model.getHostId()));
        model.setTagId(toRemoteReference(component.getTagDBAdapter(), model.getTagId()));
        return model;
    }
}
