/*
 * Maps ssh_config rows to SshRemoteConfigDBModel. The sync-facing factory rewrites the three links
 * an ssh config holds, which are identity, startup snippet and proxy. Each goes through the
 * adapter of the table it points to, and the other columns stay as read from the cursor.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

/**
 * Adapter for the "ssh_config" table.
 */
public class SshConfigDBAdapter extends DbAdapterAbstract<SshRemoteConfigDBModel> {

    public static final String TABLE = "ssh_config";

    public SshConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public SshRemoteConfigDBModel createItemFromCursor(Cursor cursor) {
        return new SshRemoteConfigDBModel(cursor);
    }

    @Override
    public SshRemoteConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        SshRemoteConfigDBModel model = new SshRemoteConfigDBModel(cursor);
        // Every rewrite uses an adapter from this one AppComponent instance. A new link column
        // needs its own line here, or it is passed through unchanged.
        AppComponent component = AppComponent.getInstance();
        model.setIdentityId(toRemoteReference(component.getIdentityDBAdapter(), model.getIdentityId()));
        model.setStartupSnippetId(toRemoteReference(component.getSnippetDBAdapter(),
                model.getStartupSnippetId()));
        model.setProxyId(toRemoteReference(component.getProxyDBAdapter(), model.getProxyId()));
        return model;
    }
}
