/*
 * Converts a proxy row between a Cursor, the model and ContentValues. The type is kept as the
 * stored string and the port as a primitive int.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * A proxy of an ssh config: type (a ProxyType name), host, port and optional identity.
 */
public class ProxyDBModel extends SyncBaseModel {

    private String mType;
    private String mHost;
    private int mPort;
    private Long mIdentityId;

    public ProxyDBModel(String type, String host, int port, Long identityId) {
        mType = type;
        mHost = host;
        mPort = port;
        mIdentityId = identityId;
    }

    public ProxyDBModel(Cursor cursor) {
        super(cursor);
        mType = getString(cursor, "type");
        mHost = getString(cursor, "host");
        Integer port = getInt(cursor, "port");
        // A null port column becomes 0, so no null is unboxed into the int field.
        mPort = port == null ? 0 : port;
        mIdentityId = getLong(cursor, "identity_id");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("type", mType);
        values.put("host", mHost);
        values.put("port", mPort);
        // identity_id is written as null when no identity is linked.
        values.put("identity_id", mIdentityId);
        return values;
    }

    public String getType() {
        return mType;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Long identityId) {
        mIdentityId = identityId;
    }
}
