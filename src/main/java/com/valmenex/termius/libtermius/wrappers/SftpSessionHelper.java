/*
 * Creates, connects and tears down SFTP file-system sessions for a Connection, keeping them in the
 * storage service's mLibTermiusSftpSessions map under an int key. createSftpSession builds
 * SshOptions with a result listener whose callbacks (identity, passphrase, chain connected, retry)
 * rebuild the connection and call createSftpSession again. It is re-entered until a session is
 * created, a host chain prompt is shown or the user cancels. Once a FileSystemSession exists,
 * connectSFTPSession attaches a state listener that reports success, failure or disconnect to the
 * SessionCallback and drops the map entry. The public methods return quietly, or with an empty
 * list, when the storage service is null.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.SharedPreferences;

import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.terminal.session.core.listener.state.SessionStateListener;
import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionCreator;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpTransportCreator;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.connection.SessionCallback;
import com.server.auditor.ssh.client.connection.events.TerminalRef;
import com.server.auditor.ssh.client.connection.sessions.SessionSaver;
import com.server.auditor.ssh.client.session.storage.notification.NotificationType;
import com.server.auditor.ssh.client.ssh.settings.KeepAliveSettings;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;

import java.util.ArrayList;
import java.util.List;

public final class SftpSessionHelper extends SessionHelper<FileSystemSession>  {

    /**
     * Runs these steps in order: build the listener and SshOptions, validate, apply keep-alive,
     * strip pro-only features, convert the proxy, maybe prompt for a host chain, then create and
     * connect. The id is the slot under which the active connection is stored and looked up, and
     * every re-entry from the listener passes the same id back in.
     */
    public final void createSftpSession(final Connection connection, final int id, SessionCallback onSessionCreatedListener) {
        Intrinsics.checkParameterIsNotNull(connection, "connection");
        Intrinsics.checkParameterIsNotNull(onSessionCreatedListener, "onSessionCreatedListener");

        // Each callback that changes the connection builds a new one rather than editing the
        // current one, then calls createSftpSession again with the same id and callback.
        SshOptions.LibTermiusResultListener onResultListener = new SshOptions.LibTermiusResultListener() {
            @Override
            public void onCancel() {
                // The stored session may still be null if cancel comes before one was created;
                // disconnectSftpSession then just removes the key and posts the stop notification.
                FileSystemSession libTermiusSftpSession = SessionManager.getInstance().getLibTermiusSftpSession(id);
                SessionCallback lOnSessionCreatedListener = onSessionCreatedListener;
                lOnSessionCreatedListener.onSessionDisconnected((BaseSession) libTermiusSftpSession);
                SftpSessionHelper.this.disconnectSftpSession(id, true);
            }

            @Override
            public void onSetIdentity(Identity identity) {
                Intrinsics.checkParameterIsNotNull(identity, "identity");
                // Unlike the chain and passphrase paths, this one does not update the stored
                // active connection under id; it only retries with the cloned connection.
                Connection clonedConnection = getClonedConnection(identity, connection);
                createSftpSession(clonedConnection, id, onSessionCreatedListener);
            }

            @Override
            public void onRetry(Integer hostChainSessionId) {
                // Retry reuses the original connection unchanged, and the chain session id
                // argument is not used.
                SftpSessionHelper.this.createSftpSession(connection, id, onSessionCreatedListener);
            }

            @Override
            public void onChainConnected(Integer hostChainSessionId, int port) {
                ActiveConnection activeConnection = new ActiveConnection(connection.cloneConnection());
                SshProperties cloneSshProperties = activeConnection.getSafeSshProperties();
                Intrinsics.checkExpressionValueIsNotNull(cloneSshProperties, "clonedConnection.safeSshProperties");
                cloneSshProperties.setHostChainSessionId(hostChainSessionId);
                activeConnection.setHost("127.0.0.1");
                SshProperties sshPropertiesTmp = activeConnection.getSafeSshProperties();
                Intrinsics.checkExpressionValueIsNotNull(sshPropertiesTmp, "clonedConnection.safeSshProperties");
                sshPropertiesTmp.setPort(port);

                SessionStorageService serviceTmp = SessionManager.getInstance().mSessionStorageService;
                if (serviceTmp == null) {
                    Intrinsics.throwNpe();
                }
                // The rewritten clone is stored under id before re-entering, so the stored active
                // connection matches what is actually being connected to.
                serviceTmp.updateActiveConnection(id, activeConnection);
                createSftpSession(activeConnection, id, onSessionCreatedListener);
            }

            @Override
            public void onSetPassphrase(String passphrase) {
                Intrinsics.checkParameterIsNotNull(passphrase, "passphrase");
                ActiveConnection activeConnection = new ActiveConnection(connection.cloneConnection());
                SshProperties sshPropertiesClone = activeConnection.getSafeSshProperties();
                Intrinsics.checkExpressionValueIsNotNull(sshPropertiesClone, "clonedConnection.safeSshProperties");
                SshKeyDBModel sshKey = sshPropertiesClone.getSshKey();
                // The clone must carry an SshKeyDBModel for the passphrase to go on; if it has
                // none, throwNpe raises a NullPointerException before anything is stored.
                if (sshKey == null) {
                    Intrinsics.throwNpe();
                }
                sshKey.setPassphrase(passphrase);
                SessionStorageService serviceTmp = SessionManager.getInstance().mSessionStorageService;
                if (serviceTmp == null) {
                    Intrinsics.throwNpe();
                }
                serviceTmp.updateActiveConnection(id, activeConnection);
                createSftpSession(activeConnection, id, onSessionCreatedListener);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType type, boolean requestAgent) {
                // Choosing a connection type does nothing on this path beyond the null check.
                Intrinsics.checkParameterIsNotNull(type, "type");
            }
        };

        // Everything below needs the storage service: it supplies the info activity controller for
        // SshOptions and later acts as the SessionSaver for the created session.
        SessionStorageService serviceTmp = SessionManager.getInstance().mSessionStorageService;
        if (serviceTmp != null) {
            Intrinsics.checkExpressionValueIsNotNull(serviceTmp, "SessionManager.getInstan\u2026nStorageService ?: return");

            SshOptions sshOptions = new SshOptions(connection,
                    onResultListener,
                    serviceTmp.mInfoActivityController,
                    id,
                    false,
                    false);

            // A failed validation ends the attempt here, before keep-alive, analytics or any
            // session creation.
            if (!validateLibTermiusConnection(connection, sshOptions)) {
                return;
            }
            AppComponent appComponent = AppComponent.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(appComponent, "SAFactory.getInstance()");
            SharedPreferences preferences = appComponent.getPreferences();

            // Keep-alive values come from the app's shared preferences and are copied into
            // sshOptions before the transport creator is built from it.
            KeepAliveSettings settings = new KeepAliveSettings(preferences);

            sshOptions.setKeepAliveInterval(settings.getKeepAliveInterval());
            sshOptions.setKeepAliveWantReply(settings.getKeepAliveMaxCount());

            SftpTransportCreator transportCreator = new SftpTransportCreator(sshOptions);
            AppSettings appSettings = AppSettings.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(appSettings, "TermiusStorage.getInstance()");
            // Without pro mode, agent forwarding is switched off and the proxy cleared on the
            // connection's properties, ahead of the proxy read below.
            if (!appSettings.isProModeActive()) {
                SshProperties connectionSshPropertiesTmp = connection.getSafeSshProperties();
                Intrinsics.checkExpressionValueIsNotNull(connectionSshPropertiesTmp, "connection.safeSshProperties");
                connectionSshPropertiesTmp.setUseAgentForwarding(false);
                SshProperties connectionSshPropertiesTmp1 = connection.getSafeSshProperties();
                Intrinsics.checkExpressionValueIsNotNull(connectionSshPropertiesTmp1, "connection.safeSshProperties");
                connectionSshPropertiesTmp1.setProxy((Proxy) null);
            }

            // Reported as started before the host chain check, so an attempt that stops at the
            // chain prompt still counts as started.
            AnalyticsManager.getInstance().reportConnectionStarted(connection, "SFTP");
            SshProperties sshPropertiesTmp = connection.getSafeSshProperties();
            Intrinsics.checkExpressionValueIsNotNull(sshPropertiesTmp, "connection.safeSshProperties");
            Proxy proxyParams = sshPropertiesTmp.getProxy();
            // The model proxy is copied into ProxyOptions: socks becomes 3, socks4 becomes 2, and
            // http or a missing type becomes 1. Credentials are copied only when the proxy has an
            // identity.
            if (proxyParams != null) {
                ProxyOptions proxyOptions = new ProxyOptions();
                proxyOptions.setHost(proxyParams.getHost());
                proxyOptions.setPort(proxyParams.getPort());
                Identity proxyIdentity = proxyParams.getIdentity();
                if (proxyIdentity != null) {
                    proxyOptions.setUsername(proxyIdentity.getUsername());
                    proxyOptions.setPassword(proxyIdentity.getPassword());
                }
                ProxyType type = proxyParams.getType();
                int proxyOptionsType = 1;
                if (type != null) {
                    switch (type) {
                        case socks:
                            proxyOptionsType = 3;
                            break;
                        case http:
                            proxyOptionsType = 1;
                            break;
                        case socks4:
                            proxyOptionsType = 2;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                } else {
                    proxyOptionsType = 1;
                }
                proxyOptions.setType(proxyOptionsType);
                sshOptions.setProxyOptions(proxyOptions);
            }
            SshProperties proxyProperties = connection.getSafeSshProperties();
            Intrinsics.checkExpressionValueIsNotNull(proxyProperties, "connection.safeSshProperties");
            // The transport creator gets the model Proxy itself, which may be null, separately
            // from the ProxyOptions set on sshOptions.
            transportCreator.setProxy(proxyProperties.getProxy());

            AppSettings chainAppSettings = AppSettings.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(chainAppSettings, "TermiusStorage.getInstance()");

            if (chainAppSettings.isProModeActive()) {
                SshProperties sshProperties = connection.getSafeSshProperties();
                Intrinsics.checkExpressionValueIsNotNull(sshProperties, "connection.safeSshProperties");
                Integer sessionIdTmp = sshProperties.getHostChainSessionId();

                // Only a fresh connection asks for a host chain; a chained reconnect already has a session id
                if (sessionIdTmp == null) {
                    AppComponent appComponentChain = AppComponent.getInstance();
                    Intrinsics.checkExpressionValueIsNotNull(appComponentChain, "SAFactory.getInstance()");
                    ChainHostsDBAdapter chainHostsDBAdapter = appComponentChain.getChainHostsDBAdapter();
                    SshProperties sshPropertiesChain = connection.getSshProperties();
                    if (sshPropertiesChain == null) {
                        Intrinsics.throwNpe();
                    }
                    Intrinsics.checkExpressionValueIsNotNull(sshPropertiesChain, "connection.sshProperties!!");
                    ChainingHost chainHost = chainHostsDBAdapter.getChainHostAppModelByConfigId(sshPropertiesChain.getDbId());
                    // An empty host list counts as no chain and falls through to session creation.
                    // Otherwise the chain goes to sshOptions and this attempt ends; connecting
                    // continues only through a later listener callback such as onChainConnected.
                    if (chainHost != null && !chainHost.getHostList().isEmpty()) {
                        sshOptions.onPromptHostChain(chainHost);
                        return;
                    }
                }
            }

            long connectionId = connection.getId();
            SessionSaver sessionSaver = (SessionSaver) serviceTmp;
            SessionCreator<FileSystemSessionTransport> transportCreatorTmp = (SessionCreator) transportCreator;
            FileSystemSessionCreator fileSystemSessionCreator = new FileSystemSessionCreator(connectionId,
                    sessionSaver,
                    transportCreatorTmp);
            FileSystemSession fileSystemSession = (FileSystemSession)null;

            // If create throws, the failure goes out three ways: a TerminalRef for the connection
            // id on the bus, sshOptions.onFailed with the localized message, and
            // onSessionConnectFailed(1). The session stays null, so no connect is attempted.
            try {
                fileSystemSession = fileSystemSessionCreator.create();
            } catch (Exception ex) {
                BusProvider.getInstance().post(new TerminalRef(SessionType.FileSystem, (int) connection.getId()));
                sshOptions.onFailed(TermiusApplication.getAppContext().getString(R.string.failed_on_create_sftp_session));
                onSessionCreatedListener.onSessionConnectFailed(1);
            }

            if (fileSystemSession != null) {
                connectSFTPSession(connection, onSessionCreatedListener, sshOptions, fileSystemSession);
            }
            return;
        }
    }

    /**
     * The state listener is set before connect() is called so that state changes raised by
     * connecting reach it.
     */
    private final void connectSFTPSession(final Connection connection, final SessionCallback onSessionCreatedListener,
            final SshOptions sshOptions, final FileSystemSession fileSystemSession) {

        fileSystemSession.setOnSessionStateChangedListener((SessionStateListener)
                new SessionStateListener() {
                    @Override
                    public void onConnect() {
                        sshOptions.onSuccess();
                        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                        analyticsManager.reportConnectionSucceeded(connection, "SFTP");
                        onSessionCreatedListener.onSessionConnected((BaseSession) fileSystemSession);
                    }
                    @Override
                    public void onFailed(Exception e) {
                        Intrinsics.checkParameterIsNotNull(e, "e");
                        // Removal and the TerminalRef both use the connection's own id, cast to
                        // int for the event.
                        SftpSessionHelper.this.removeSftpSession(connection.getId(), true);
                        BusProvider.getInstance().post(new TerminalRef(SessionType.FileSystem, (int) connection.getId()));
                        sshOptions.onFailed(e.getMessage());
                        onSessionCreatedListener.onSessionConnectFailed(1);
                    }
                    @Override
                    public void onDisconnect() {
                        // Tears down in order: drop the map entry, close the host chain session if
                        // this connection ran through one, post the TerminalRef, unlock
                        // sshOptions, then tell the callback.
                        SftpSessionHelper.this.removeSftpSession(connection.getId(), true);
                        SshProperties safeSshProperties = connection.getSafeSshProperties();
                        Intrinsics.checkExpressionValueIsNotNull(safeSshProperties, "connection.safeSshProperties");
                        Integer hostSessionIdTmp = safeSshProperties.getHostChainSessionId();
                        // A chained connection also depends on a separate host chain session; it
                        // is closed here so the chain is not left open after the SFTP session
                        // ends.
                        if (hostSessionIdTmp != null) {
                            SessionManager sessionManager = SessionManager.getInstance();
                            SshProperties safeSshProperties1 = connection.getSafeSshProperties();
                            Intrinsics.checkExpressionValueIsNotNull(safeSshProperties1, "connection.safeSshProperties");
                            Integer chainSessionId = safeSshProperties1.getHostChainSessionId();
                            if (chainSessionId == null) {
                                Intrinsics.throwNpe();
                            }
                            sessionManager.closeHostChainSession(chainSessionId);
                        }
                        BusProvider.getInstance().post(new TerminalRef(SessionType.FileSystem, (int) connection.getId()));
                        sshOptions.unlock();
                        onSessionCreatedListener.onSessionDisconnected((BaseSession) fileSystemSession);
                    }
                    @Override
                    public void onResume() {
                    }
                    @Override
                    public void onPause() {
                    }
                    @Override
                    public void onMetadataUpdate() {
                    }
                });
        fileSystemSession.connect();
    }

    /**
     * Disconnects every stored SFTP session with notification, then clears the map and posts one
     * more stop notification.
     */
    public final void disconnectAllSftpSessions() {
        SessionStorageService serviceTmp = SessionManager.getInstance().mSessionStorageService;
        if (serviceTmp != null) {
            // A copy of the keys is taken first, because disconnectSftpSession can remove map
            // entries while the loop is running.
            List<Integer> sessionIds = getSftpSessionIds();
            int sessionsSize = sessionIds.size();
            for (int i = 0; i < sessionsSize; i++) {
               disconnectSftpSession(sessionIds.get(i), true);
            }
            // Clearing after the loop also drops entries whose disconnect call succeeded, since a
            // successful disconnect does not remove its entry itself.
            serviceTmp.mLibTermiusSftpSessions.clear();
            serviceTmp.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
        }
    }

    /**
     * Asks a stored session to disconnect. A successful disconnect() leaves the map entry in
     * place, so removal depends on removeSftpSession running elsewhere, such as the onDisconnect
     * handler set in connectSFTPSession.
     */
    public final void disconnectSftpSession(long sessionId, boolean notifyDB) {
        SessionStorageService serviceTmp = SessionManager.getInstance().mSessionStorageService;
        if (serviceTmp != null) {
           // Keys are ints, so the long id is truncated: 4294967297 becomes key 1.
           FileSystemSession sessionTmp = serviceTmp.mLibTermiusSftpSessions.get((int) sessionId);
            if (sessionTmp != null) {
                try {
                    sessionTmp.disconnect();
                } catch (Exception ex) {
                    timber.log.Timber.d((Throwable) ex);
                    removeSftpSession(sessionId, notifyDB);
                }
            } else {
                // With no session under this key the remove still runs, and the stop notification
                // is posted only when notifyDB is true.
                serviceTmp.mLibTermiusSftpSessions.remove((int) sessionId);
                if (notifyDB) {
                    serviceTmp.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
                }
            }
        }
    }

    /**
     * Returns a new list of the map's keys in the map's index order, so callers can change the map
     * while walking the list. The list is empty when the storage service is null.
     */
    public final List<Integer> getSftpSessionIds() {
        List<Integer> sessions = new ArrayList<>();
        SessionStorageService serviceTmp = SessionManager.getInstance().mSessionStorageService;
        if (serviceTmp != null) {
            for (int i = 0; i < serviceTmp.mLibTermiusSftpSessions.size(); i++) {
                int key = serviceTmp.mLibTermiusSftpSessions.keyAt(i);
                sessions.add(key);
            }
            return sessions;
        } else {
            return sessions;
        }
    }

    /**
     * Drops the key, truncated to int, from the map and optionally posts the stop notification. It
     * does not disconnect the session.
     */
    public final void removeSftpSession(long sessionId, boolean notifyDB) {
        SessionStorageService serviceTmp = SessionManager.getInstance().mSessionStorageService;
        if (serviceTmp != null) {
            serviceTmp.mLibTermiusSftpSessions.remove((int) sessionId);
            if (notifyDB) {
                serviceTmp.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
            }
        }
    }
}
