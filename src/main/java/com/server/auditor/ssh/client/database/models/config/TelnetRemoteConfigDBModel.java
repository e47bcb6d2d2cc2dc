/*
 * Converts one telnet_config row between TelnetProperties, a Cursor and ContentValues, in the same
 * way as the SSH config model but with fewer columns: port, font size, color scheme, charset and
 * one identity reference by local id. SyncBaseModel handles the sync columns.
 * convertToTelnetConfig loads the identity through AppComponent's identity adapter.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A row of "telnet_config", the telnet settings of a host or group; the identity is referenced
 * by local id.
 */
public class TelnetRemoteConfigDBModel extends SyncBaseModel {

    private Integer mPort;
    private Integer mFontSize;
    private String mColorScheme;
    private String mCharset;
    private Long mIdentityId;

    /**
     * The sync fields keep SyncBaseModel's defaults: local id 0, server id -1, status synced.
     */
    public TelnetRemoteConfigDBModel(TelnetProperties properties, Long identityId) {
        mPort = properties.getPort();
        mFontSize = properties.getFontSize();
        mColorScheme = properties.getColorScheme();
        mCharset = properties.getCharset();
        mIdentityId = identityId;
    }

    /**
     * A missing or NULL column leaves its field null.
     */
    public TelnetRemoteConfigDBModel(Cursor cursor) {
        super(cursor);
        mPort = getInt(cursor, "port");
        mFontSize = getInt(cursor, "font_size");
        mColorScheme = getString(cursor, "color_schema");
        mCharset = getString(cursor, "charset");
        mIdentityId = getLong(cursor, "identity_id");
    }

    @Override
    public ContentValues toContentValues() {
        // The base values plus the five telnet columns; the local id is not written.
        ContentValues values = super.toContentValues();
        values.put("port", mPort);
        values.put("font_size", mFontSize);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("identity_id", mIdentityId);
        return values;
    }

    /** The app model, with the identity loaded. */
    public TelnetProperties convertToTelnetConfig() {
        // Identity is null when no id is stored or when no identity row has that id.
        Identity identity = null;
        if (mIdentityId != null) {
            IdentityDBModel identityModel = AppComponent.getInstance().getIdentityDBAdapter()
                    .getItemByLocalId(mIdentityId);
            if (identityModel != null) {
                identity = identityModel.convertToIdentity();
            }
        }
        // The argument order here is id, color scheme, font size, charset, port, identity, which
        // is not the SSH properties' order.
        return new TelnetProperties(mIdInDatabase, mColorScheme, mFontSize, mCharset, mPort, identity);
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Long identityId) {
        mIdentityId = identityId;
    }
}
