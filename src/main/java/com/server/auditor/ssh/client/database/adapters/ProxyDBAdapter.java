/*
 * Maps proxy rows to ProxyDBModel. The only link a proxy carries is its identity, so the
 * sync-facing factory rewrites that one field through the identity adapter and leaves the other
 * columns as read.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;

/**
 * Adapter for the "proxy" table.
 */
public class ProxyDBAdapter extends DbAdapterAbstract<ProxyDBModel> {

    public static final String TABLE = "proxy";

    public ProxyDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public ProxyDBModel createItemFromCursor(Cursor cursor) {
        return new ProxyDBModel(cursor);
    }

    @Override
    public ProxyDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        ProxyDBModel model = new ProxyDBModel(cursor);
        // This call is made even when the identity id is null, so toRemoteReference's handling of
        // null decides what is stored.
        model.setIdentityId(toRemoteReference(AppComponent.getInstance().getIdentityDBAdapter(),
                model.getIdentityId()));
        return model;
    }
}
