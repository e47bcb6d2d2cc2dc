package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;

/**
 * Adapter for the "last_connection_cache" table: history entries loaded from the server, page by
 * page. "last_connection" holds the entries made on this device until they are uploaded.
 */
public class LastConnectionCacheDBAdapter extends LastConnectionDBAdapter {

    public static final String TABLE = "last_connection_cache";

    public LastConnectionCacheDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}
