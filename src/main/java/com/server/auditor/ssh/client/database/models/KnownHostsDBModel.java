/*
 * Converts one trusted-host-key row between a Cursor, the model and ContentValues. Both fields are
 * written under the same column names they are read from, after the base class columns.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * A trusted host key: the host as the SSH library names it and its public key.
 */
public class KnownHostsDBModel extends SyncBaseModel {

    private String mHost;
    private String mPublicKey;

    public KnownHostsDBModel(String host, String publicKey) {
        mHost = host;
        mPublicKey = publicKey;
    }

    public KnownHostsDBModel(Cursor cursor) {
        super(cursor);
        mHost = getString(cursor, "host");
        mPublicKey = getString(cursor, "public_key");
    }

    @Override
    public ContentValues toContentValues() {
        // Base values come first, so the shared sync columns are written together with the host
        // and key.
        ContentValues values = super.toContentValues();
        values.put("host", mHost);
        values.put("public_key", mPublicKey);
        return values;
    }

    public String getHost() {
        return mHost;
    }

    public String getPublicKey() {
        return mPublicKey;
    }
}
