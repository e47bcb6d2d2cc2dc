/*
 * Shared steps for session helpers that prepare a connection before an SSH attempt and announce
 * changes afterwards. Connection edits work either on the object given or on a clone, and the
 * checks report each problem through SshOptions, so a caller only has to stop when false comes
 * back.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.service.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.BusProvider;

public abstract class SessionHelper<T> {

    /**
     * A visible identity replaces the clone's identity outright; otherwise only the username is
     * copied, into the existing identity or a new empty one, so other stored credentials remain.
     */
    protected final Connection getClonedConnection(Identity identity, Connection connection) {
        Connection clonedConnection = connection.cloneConnection();
        if (identity.isVisible()) {
            SshProperties sshProperties = clonedConnection.getOrCreateSshPropertiesIfNotExist();
            sshProperties.setIdentity(identity);
        } else {
            SshProperties sshProperties = clonedConnection.getOrCreateSshPropertiesIfNotExist();
            if (sshProperties.getIdentity() == null) {
                sshProperties = clonedConnection.getOrCreateSshPropertiesIfNotExist();
                sshProperties.setIdentity(new Identity());
            }
            sshProperties = clonedConnection.getOrCreateSshPropertiesIfNotExist();
            Identity clonedIdentity = sshProperties.getIdentity();
            clonedIdentity.setUsername(identity.getUsername());
        }
        return clonedConnection;
    }

    /**
     * The bus event is posted on the main thread whatever thread calls this, while the broadcast
     * intent is sent from the calling thread.
     */
    public final synchronized void notifyConnectionsChanged() {
        new Handler(Looper.getMainLooper()).post(() -> BusProvider.getInstance().post(new ConnectionsChangedEvent()));

        Intent intent = new Intent("action_send_connections");
        TermiusApplication.getTermiusAppContext().sendBroadcast(intent);
    }

    /**
     * Sets the type, clears the other protocol's config, and creates default properties only when
     * none exist: port 22 with the given mosh flag for ssh, port 23 for telnet; existing
     * properties are kept. Any other type throws IllegalArgumentException after the type has
     * already been set.
     */
    protected final void updateConnectionByType(Connection connection, ConnectionType type, boolean forceUseMosh) {
        System.out.println("--- update connection by type: " + connection + " type: " + type);

        connection.setType(type);

        switch (type) {
            case ssh:
                connection.setConfig(ConnectionType.telnet, null);
                if (connection.getSshProperties() == null) {
                    SshProperties sshProperties = new SshProperties();
                    sshProperties.setPort(22);
                    sshProperties.setUseMosh(forceUseMosh);
                    connection.setConfig(ConnectionType.ssh, sshProperties);
                }
                break;
            case telnet:
                connection.setConfig(ConnectionType.ssh, null);
                if (connection.getTelnetProperties() == null) {
                    TelnetProperties telnetProperties = new TelnetProperties();
                    telnetProperties.setPort(23);
                    connection.setConfig(ConnectionType.telnet, telnetProperties);
                }
                break;

            default:
                throw new IllegalArgumentException("Unexpected connection type: It must be ssh or telnet only, but it is: " + type.name());
        }
    }

    /**
     * Checks run in order and stop at the first problem: a missing uri reports a failure, an empty
     * user asks for a username, and a stored private key that its passphrase does not open asks
     * for a passphrase. Returns true only when all pass; a key without private key text skips the
     * passphrase check.
     */
    protected final boolean validateLibTermiusConnection(Connection connection, SshOptions sshOptions) {
        if (connection.getUri() == null) {
            System.out.println("--- Connection's uri is null");
            sshOptions.onFailed(TermiusApplication.getTermiusAppContext().getString(R.string.invalid_uri_format));
            return false;
        }

        SshProperties sshProperties = connection.getSafeSshProperties();
        if (TextUtils.isEmpty(sshProperties.getUser())) {
            System.out.println("--- Connection's user is empty");
            sshOptions.onPromptUsername();
            return false;
        }

        sshProperties = connection.getSafeSshProperties();
        SshKeyDBModel sshKey = sshProperties.getSshKey();

        //noinspection ConstantConditions
        if (sshKey != null && !TextUtils.isEmpty(sshKey.getPrivateKey())) {
            sshProperties = connection.getSafeSshProperties();
            sshKey = sshProperties.getSshKey();

            String decryptedKey = sshKey.getPrivateKey();

            sshProperties = connection.getSafeSshProperties();
            sshKey = sshProperties.getSshKey();

            String decryptedPassword = sshKey.getPassphrase();
            boolean isPassphraseCorrect = Keygen.checkPrivateKeyEncryptedWithPassword(decryptedKey, decryptedPassword);
            if (!isPassphraseCorrect) {
                System.out.println("--- Connection's ssh key passphrase is incorrect");
                // For port forwarding the answer arrives through onSetPassphrase, which stores it
                // on a cloned connection and retries.
                sshOptions.onPromptPassphrase("Passphrase:");
                return false;
            }
        }

        return true;
    }
}
