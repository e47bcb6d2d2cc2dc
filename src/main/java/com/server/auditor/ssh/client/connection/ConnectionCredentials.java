/*
 * Writes credentials entered for a connection back into storage: a username or password into the
 * host's saved SSH identity, or a passphrase into the saved SSH key. updateSessionCredentials and
 * updateUsername both go through applyCredentials. applyCredentials loads the host by the
 * connection's host id, merges the new values into the connection's SSH identity or creates one,
 * stores it as the host's SSH config and saves the host through HostUpdater.
 * updateSessionCredentials also passes the changed ActiveConnection to the SessionManager
 * singleton when it is given an index.
 */
package com.server.auditor.ssh.client.connection;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.exceptions.DatabaseException;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.hosts.HostUpdater;

public class ConnectionCredentials {

    /**
     * A negative connectionIndex skips the SessionManager update, as does a connection that is not
     * an ActiveConnection. The stored host is updated in both cases.
     */
    public static void updateSessionCredentials(Connection connection, int connectionIndex, String password) {
        applyCredentials(connection, null, password);
        if (connectionIndex >= 0 && connection instanceof ActiveConnection) {
            SessionManager.getInstance().updateActiveConnection(connectionIndex, (ActiveConnection) connection);
        }
    }

    public static void updateUsername(Connection connection, String username) {
        applyCredentials(connection, username, null);
    }

    /**
     * A null or empty argument leaves the matching field of an existing identity as it was. For
     * example, updateUsername passes a null password, so the stored password stays.
     */
    private static void applyCredentials(Connection connection, @Nullable String username, @Nullable String password) {
        HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
        Long hostId = connection.getHostId();
        Host host = hostsDBAdapter.getApplicationModel(hostId);
        SshProperties sshProperties = connection.getSafeSshProperties();

        Identity identity;
        if (sshProperties.getIdentity() != null) {
            identity = sshProperties.getIdentity();
            if (!TextUtils.isEmpty(username)) {
                identity.setUsername(username);
            }
            if (!TextUtils.isEmpty(password)) {
                identity.setPassword(password);
            }
        } else {
            // With no identity yet, both values go into the new Identity as given, so one of them
            // may be null here.
            identity = new Identity(username, password, null, false);
        }

        sshProperties.setIdentity(identity);
        host.setConfig(ConnectionType.ssh, sshProperties);
        HostUpdater hostUpdater = new HostUpdater(AppComponent.getInstance().getHostsApiAdapter());
        // A DatabaseException is only printed, so the caller does not learn that the save failed.
        // The identity changes already made to sshProperties stay in memory.
        try {
            hostUpdater.updateHost(hostId.longValue(), host);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the key from getSshProperties, sets the new passphrase and sets status to 1. It then
     * writes the whole key model back by its local database id.
     */
    public static void updatePassphrase(Connection connection, String passphrase) {
        SshKeyDBAdapter adapter = AppComponent.getInstance().getSshKeyDBAdapter();
        SshKeyDBModel key = connection.getSshProperties().getSshKey();
        key.setPassphrase(passphrase);
        key.setStatus(1);
        adapter.editByLocalId(key.getIdInDatabase(), key.toContentValues());
    }

}
