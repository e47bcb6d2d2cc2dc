/*
 * Converts one ssh_config row between three forms: the editor's SshProperties (first constructor),
 * a database Cursor (second constructor), and ContentValues for writing (toContentValues).
 * convertToSshConfig turns the row back into SshProperties. SyncBaseModel reads and writes the
 * sync columns, and this class adds the SSH columns on top. The identity, snippet and proxy are
 * kept only as local ids. They are looked up through AppComponent's database adapters when
 * converting, and a reference whose row is gone becomes null. The setters change these links
 * before the next write.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * A row of "ssh_config", the ssh settings of a host or group. Identity, start-up snippet and
 * proxy are referenced by local id.
 */
public class SshRemoteConfigDBModel extends SyncBaseModel {

    /**
     * Boxed so that a missing column or an SQL NULL read through getInt stays null instead of
     * becoming 0.
     */
    private Integer mPort;
    private Integer mFontSize;
    private String mColorScheme;
    private String mCharset;
    /**
     * Primitive, so a missing or NULL is_use_mosh column reads as false (see the
     * Boolean.TRUE.equals below).
     */
    private boolean mUseMosh;
    private String mMoshServerCommand;
    private String mEnvironmentVariables;
    private boolean mUseAgentForwarding;
    private Long mIdentityId;
    private Long mStartupSnippetId;
    private Long mProxyId;

    /** The stored form of the properties, with the ids of their saved identity, snippet and proxy. */
    public SshRemoteConfigDBModel(SshProperties properties, Long identityId, Long startupSnippetId,
                                  Long proxyId) {
        // The implicit super() leaves the sync fields at their defaults: local id 0, server id -1,
        // status synced and no update time.
        mPort = properties.getPort();
        mFontSize = properties.getFontSize();
        mColorScheme = properties.getColorScheme();
        mCharset = properties.getCharset();
        mUseMosh = properties.isUseMosh();
        mMoshServerCommand = properties.getMoshServerCommand();
        mEnvironmentVariables = properties.getEnvironmentVariables();
        mUseAgentForwarding = properties.isUseAgentForwarding();
        mIdentityId = identityId;
        mStartupSnippetId = startupSnippetId;
        mProxyId = proxyId;
    }

    public SshRemoteConfigDBModel(Cursor cursor) {
        // The base constructor reads _id, id_on_server, status and updated_at before the SSH
        // columns are read here.
        super(cursor);
        mPort = getInt(cursor, "port");
        mFontSize = getInt(cursor, "font_size");
        // These column names must match the keys in toContentValues; a mismatch makes a written
        // value read back as null.
        mColorScheme = getString(cursor, "color_schema");
        mCharset = getString(cursor, "charset");
        // getBoolean counts only 1 as true, so 0, NULL or a missing column all give false here.
        mUseMosh = Boolean.TRUE.equals(getBoolean(cursor, "is_use_mosh"));
        mMoshServerCommand = getString(cursor, "mosh_server_command");
        mEnvironmentVariables = getString(cursor, "env_variables");
        mUseAgentForwarding = Boolean.TRUE.equals(getBoolean(cursor, "is_use_agent_forwarding"));
        mIdentityId = getLong(cursor, "identity_id");
        mStartupSnippetId = getLong(cursor, "start_up_snippet_id");
        mProxyId = getLong(cursor, "proxy_id");
    }

    @Override
    public ContentValues toContentValues() {
        // Starts from the base values: server id, status and update time, but not the local id.
        ContentValues values = super.toContentValues();
        values.put("port", mPort);
        values.put("font_size", mFontSize);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        // Android stores a Boolean in SQLite as the integer 1 or 0, which matches getBoolean's ==
        // 1 test on reading.
        values.put("is_use_mosh", mUseMosh);
        values.put("mosh_server_command", mMoshServerCommand);
        values.put("env_variables", mEnvironmentVariables);
        values.put("is_use_agent_forwarding", mUseAgentForwarding);
        // A null id is written as SQL NULL, meaning there is no link.
        values.put("identity_id", mIdentityId);
        values.put("start_up_snippet_id", mStartupSnippetId);
        values.put("proxy_id", mProxyId);
        return values;
    }

    /** The app model, with identity, start-up snippet and proxy loaded. */
    public SshProperties convertToSshConfig() {
        // Each reference is resolved on its own. For example, identity id 7 whose row was deleted
        // gives a null identity, while the snippet and proxy still load.
        AppComponent component = AppComponent.getInstance();
        Identity identity = null;
        if (mIdentityId != null) {
            IdentityDBModel identityModel = component.getIdentityDBAdapter().getItemByLocalId(mIdentityId);
            if (identityModel != null) {
                identity = identityModel.convertToIdentity();
            }
        }
        SnippetItem snippet = null;
        if (mStartupSnippetId != null) {
            SnippetDBModel snippetModel = component.getSnippetDBAdapter().getItemByLocalId(mStartupSnippetId);
            if (snippetModel != null) {
                snippet = new SnippetItem(snippetModel);
            }
        }
        Proxy proxy = null;
        if (mProxyId != null) {
            ProxyDBModel proxyModel = component.getProxyDBAdapter().getItemByLocalId(mProxyId);
            if (proxyModel != null) {
                proxy = new Proxy(proxyModel);
            }
        }
        // This row's local id goes into the properties as their id. Note that the constructor's
        // order (port, color scheme, font size) differs from the field order.
        return new SshProperties(mPort, mColorScheme, mFontSize, mCharset, identity, mIdInDatabase,
                snippet, proxy, mUseMosh, mMoshServerCommand, mEnvironmentVariables,
                mUseAgentForwarding);
    }

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    /**
     * Only changes the model; the row changes on the next write built from toContentValues.
     */
    public void setIdentityId(Long identityId) {
        mIdentityId = identityId;
    }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public void setStartupSnippetId(Long startupSnippetId) {
        mStartupSnippetId = startupSnippetId;
    }

    public Long getProxyId() {
        return mProxyId;
    }

    public void setProxyId(Long proxyId) {
        mProxyId = proxyId;
    }
}
