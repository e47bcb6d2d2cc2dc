/*
 * Builds a connection history entry from one of three sources: a live Connection when a session is
 * opened, a HistoryApiModel received from sync, or a table row through a Cursor. Only the
 * Connection path sets the connection status. Only the Cursor path reads device_id, so the other
 * two leave the device id at 0 unless setDeviceId is called. toContentValues writes every field
 * back under the same column names the Cursor constructor reads.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.utils.DateUtils2;

import java.util.Date;

/**
 * One connection history entry: what was connected to (title, address, port, user, type, mosh,
 * start-up command or local shell), when, and from which device.
 */
public class LastConnectionDbModel extends SyncBaseModel {

    private String mCreatedAt;
    private String mTitle;
    private String mHost;
    /**
     * Boxed, so a local connection can store no port.
     */
    private Integer mPort;
    private String mUserName;
    private String mConnectionType;
    private boolean mUseMosh;
    private String mStartupCommand;
    private String mLocalPath;
    private long mDeviceId;
    private String mConnectionStatus;

    /** An entry for a connection being opened now. */
    public LastConnectionDbModel(Connection connection) {
        // The creation time is stamped when the entry is built, not when it is written.
        mCreatedAt = DateUtils2.formatDate(new Date());
        mTitle = connection.getAlias();
        mHost = connection.getHost();
        ConnectionType type = connection.getType();
        mConnectionType = type.name();
        // Stores the status enum's name, or null when the connection has none.
        mConnectionStatus = connection.getConnectionStatus() == null ? null : connection.getConnectionStatus().name();
        ConnectionRemoteProperties remote = null;
        // Ssh and combined ssh-telnet connections both take port and user from their ssh
        // properties. A telnet connection takes them from its telnet properties, and a local shell
        // records only its path and startup script. For example, an ssh connection on port 2222 as
        // user admin with mosh on stores 2222, admin and true.
        if (type == ConnectionType.ssh || type == ConnectionType.both_ssh_telnet) {
            SshProperties ssh = connection.getSshProperties();
            remote = ssh;
            // Without ssh properties, mosh stays false and port and user stay null.
            if (ssh != null) {
                mUseMosh = ssh.isUseMosh();
                if (ssh.getStartupSnippet() != null) {
                    mStartupCommand = ssh.getStartupSnippet().getScript();
                }
            }
        } else if (type == ConnectionType.telnet) {
            remote = connection.getTelnetProperties();
        } else if (type == ConnectionType.local && connection.getLocalProperties() != null) {
            mLocalPath = connection.getLocalProperties().getLocalPath();
            if (connection.getLocalProperties().getStartupSnippet() != null) {
                mStartupCommand = connection.getLocalProperties().getStartupSnippet().getScript();
            }
        }
        // remote holds either the ssh or the telnet properties through their shared supertype, so
        // port and user are read in one place.
        if (remote != null) {
            mPort = remote.getPort();
            mUserName = remote.getUser();
        }
    }

    /**
     * Copies the synced fields as given. The device id stays 0 and the status stays null.
     */
    public LastConnectionDbModel(HistoryApiModel model) {
        mCreatedAt = model.getCreatedAt();
        mTitle = model.getTitle();
        mHost = model.getHost();
        mPort = model.getPort();
        mUserName = model.getUserName();
        mConnectionType = model.getConnectionType();
        mUseMosh = model.isUseMosh();
        mStartupCommand = model.getStartupCommand();
        mLocalPath = model.getLocalPath();
    }

    public LastConnectionDbModel(Cursor cursor) {
        super(cursor);
        mCreatedAt = getString(cursor, "created_at");
        mTitle = getString(cursor, "title");
        mHost = getString(cursor, "host");
        mPort = getInt(cursor, "port");
        mUserName = getString(cursor, "user_name");
        mConnectionType = getString(cursor, "connection_type");
        // A null is_use_mosh column reads as false.
        mUseMosh = Boolean.TRUE.equals(getBoolean(cursor, "is_use_mosh"));
        mStartupCommand = getString(cursor, "startup_command");
        mLocalPath = getString(cursor, "local_path");
        Long deviceId = getLong(cursor, "device_id");
        // A null device_id column becomes 0.
        mDeviceId = deviceId == null ? 0 : deviceId;
        mConnectionStatus = getString(cursor, "connection_status");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("created_at", mCreatedAt);
        values.put("title", mTitle);
        values.put("host", mHost);
        values.put("port", mPort);
        values.put("user_name", mUserName);
        values.put("connection_type", mConnectionType);
        values.put("is_use_mosh", mUseMosh);
        values.put("startup_command", mStartupCommand);
        values.put("local_path", mLocalPath);
        values.put("device_id", mDeviceId);
        values.put("connection_status", mConnectionStatus);
        return values;
    }

    /** The local id. */
    public long getId() {
        return mIdInDatabase;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getPort() {
        return mPort;
    }

    public String getUserName() {
        return mUserName;
    }

    /** A ConnectionType name. */
    public String getConnectionType() {
        return mConnectionType;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public String getStartupCommand() {
        return mStartupCommand;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    /** The ConnectionStatus name the session ended with; null for an entry synced from elsewhere. */
    public String getConnectionStatus() {
        return mConnectionStatus;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(long deviceId) {
        mDeviceId = deviceId;
    }
}
