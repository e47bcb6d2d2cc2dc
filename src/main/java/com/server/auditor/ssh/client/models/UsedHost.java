/*
 * Rebuilds a history entry as a reopenable Connection: the entry's id, optional server id,
 * address, title as alias, creation time, status and type come from the row, and a single config
 * matching the type is built to carry its port, user name and startup command. Its parcel form is
 * Connection's followed by the server id.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;

import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A history entry as a connection that can be opened again. Its id is the entry's local id.
 */
public class UsedHost extends Connection {

    private Long mRemoteId;

    public UsedHost(LastConnectionDbModel model) {
        mId = model.getId();
        // The NO_SERVER_ID sentinel becomes null, which getRemoteId reports as not yet synced.
        mRemoteId = model.getIdOnServer() != LastConnectionDbModel.NO_SERVER_ID
                ? model.getIdOnServer() : null;
        mHost = model.getHost();
        mAlias = model.getTitle();
        mCreatedAt = model.getCreatedAt();
        // An entry synced from another device carries no status; it was recorded once its session ended.
        mConnectionStatus = model.getConnectionStatus() == null ? ConnectionStatus.success
                : ConnectionStatus.valueOf(model.getConnectionStatus());
        // Matches the stored type by exact name, so a missing or unrecognised value such as "SSH"
        // falls back to none instead of throwing as valueOf would.
        ConnectionType type = ConnectionType.none;
        if (model.getConnectionType() != null) {
            for (ConnectionType value : ConnectionType.values()) {
                if (value.name().equals(model.getConnectionType())) {
                    type = value;
                }
            }
        }
        // Stored explicitly so getType keeps reporting the history type, even for both_ssh_telnet,
        // which gets only an ssh config below.
        mType = type;
        // The startup command gets the id -1, an unsaved id.
        SnippetItem snippet = model.getStartupCommand() == null ? null
                : new SnippetItem(model.getStartupCommand(), -1L);
        // Only the user name is kept; the identity has no password or key and is not a keychain
        // identity.
        Identity identity = model.getUserName() == null ? null
                : new Identity(model.getUserName(), null, null, false);
        switch (type) {
            case ssh:
            case both_ssh_telnet:
                mSshProperties = new SshProperties(model.getPort(), null, null, null, identity, null,
                        snippet);
                mSshProperties.setUseMosh(model.isUseMosh());
                break;
            case telnet:
                mTelnetProperties = new TelnetProperties();
                // Without a stored port, the telnet config keeps whatever port a new
                // TelnetProperties starts with.
                if (model.getPort() != null) {
                    mTelnetProperties.setPort(model.getPort());
                }
                mTelnetProperties.setIdentity(identity);
                break;
            case local:
                mLocalProperties = new LocalProperties(model.getLocalPath());
                mLocalProperties.setStartupSnippet(snippet);
                break;
            // For none no config is built, so colour scheme, font size and charset read back as
            // null.
            default:
                break;
        }
    }

    protected UsedHost(Parcel in) {
        super(in);
        mRemoteId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mRemoteId);
    }

    public static final Creator<UsedHost> CREATOR = new Creator<UsedHost>() {
        @Override
        public UsedHost createFromParcel(Parcel in) {
            return new UsedHost(in);
        }

        @Override
        public UsedHost[] newArray(int size) {
            return new UsedHost[size];
        }
    };

    /** Server id of the entry, null while it has not been synced. */
    public Long getRemoteId() {
        return mRemoteId;
    }
}
