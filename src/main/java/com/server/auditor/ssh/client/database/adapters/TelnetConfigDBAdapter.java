/*
 * Maps telnet_config rows to TelnetRemoteConfigDBModel. A telnet config links only to an identity,
 * so the sync-facing factory rewrites that single field through the identity adapter. No snippet
 * or proxy link is touched, unlike the ssh config adapter.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

/**
 * Adapter for the "telnet_config" table.
 */
public class TelnetConfigDBAdapter extends DbAdapterAbstract<TelnetRemoteConfigDBModel> {

    public static final String TABLE = "telnet_config";

    public TelnetConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public TelnetRemoteConfigDBModel createItemFromCursor(Cursor cursor) {
        return new TelnetRemoteConfigDBModel(cursor);
    }

    @Override
    public TelnetRemoteConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        TelnetRemoteConfigDBModel model = new TelnetRemoteConfigDBModel(cursor);
        // This call is made whether or not the identity id is null.
        model.setIdentityId(toRemoteReference(AppComponent.getInstance().getIdentityDBAdapter(),
                model.getIdentityId()));
        return model;
    }
}
