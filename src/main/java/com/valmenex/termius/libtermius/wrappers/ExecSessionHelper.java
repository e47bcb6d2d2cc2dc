/*
 * Starts an exec session for a connection and drives its lifecycle through the shared session
 * storage. createExecSession builds per-attempt SSH options whose result listener re-enters
 * createExecSession after an identity, passphrase or retry answer, then for ssh connections builds
 * a transport creator and session factory, creates the session and hands it to connectExecSession.
 * connectExecSession optionally streams connection log lines to the bus, attaches a state listener
 * that updates storage, the options and the caller's callback, and only then connects. When
 * metadata arrives after the command has run, the listener disconnects the session, and disconnect
 * or failure remove it from storage under its session id.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.terminal.session.core.listener.state.SessionStateListener;
import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.connection.SessionCallback;
import com.server.auditor.ssh.client.connection.events.TerminalRef;
import com.server.auditor.ssh.client.connection.events.TextHolder;
import com.server.auditor.ssh.client.connection.sessions.SessionSaver;
import com.server.auditor.ssh.client.ssh.settings.KeepAliveSettings;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;
import com.server.auditor.ssh.client.utils.BusProvider;

import logging.core.Logger;

public final class ExecSessionHelper extends SessionHelper<ExecSession> {
    /**
     * Both listeners are attached before connect() at the end, so events raised while connecting
     * already reach them.
     */
    private final void connectExecSession(Connection connection, SessionCallback onSessionCreatedListener, boolean isShowConnectionLogs, SshOptions sshOptions, final ExecSession execSession) {
        if (isShowConnectionLogs) {
            execSession.getSessionLogger().setListener((TransportLogger.LogLineListener) (new TransportLogger.LogLineListener() {
                public final void onLogLineReceived(Pair line) {
                    // Log lines are published on the main thread
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        public final void run() {
                            BusProvider.getInstance().post(new TextHolder((String) line.second));
                        }
                    });
                }
            }));
        }

        final Connection sessionConnection = connection;
        final SshOptions options = sshOptions;
        final SessionCallback callback = onSessionCreatedListener;
        final ExecSession session = execSession;
        execSession.setOnSessionStateChangedListener((SessionStateListener) (new SessionStateListener() {
            public void onDisconnect() {
                // The exec entry is removed on every disconnect, but the terminal entry with the
                // same id is dropped, and a TerminalRef posted for it, only when the options
                // report no completed authentication.
                ExecSessionHelper.this.removeExecSession(options.getSessionId());
                if (!options.isAuthenticated()) {
                    SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
                    if (storage != null) {
                        storage.mTerminalSessions.remove(options.getSessionId());
                        BusProvider.getInstance().post(new TerminalRef(SessionType.Terminal, options.getSessionId()));
                    }
                }

                // Only ssh and telnet unlock the options here; local connections skip this step on
                // disconnect.
                if (sessionConnection.getType() == ConnectionType.ssh || sessionConnection.getType() == ConnectionType.telnet) {
                    options.unlock();
                }
                if (callback != null) {
                    callback.onSessionDisconnected((BaseSession) session);
                }

            }

            public void onConnect() {
                // ssh, local and telnet report success to the options; any other type only reaches
                // the callback.
                if (sessionConnection.getType() == ConnectionType.ssh || sessionConnection.getType() == ConnectionType.local || sessionConnection.getType() == ConnectionType.telnet) {
                    options.onSuccess();
                }
                if (callback != null) {
                    callback.onSessionConnected((BaseSession) session);
                }
            }

            public void onPause() {
            }

            public void onResume() {
            }

            public void onFailed(Exception e) {
                // Unlike onDisconnect, a failure always drops the terminal entry and posts the
                // TerminalRef, whatever the authentication state.
                ExecSessionHelper.this.removeExecSession(options.getSessionId());
                SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
                if (storage != null) {
                    storage.mTerminalSessions.remove(options.getSessionId());
                    BusProvider.getInstance().post(new TerminalRef(SessionType.Terminal, options.getSessionId()));
                }

                if (sessionConnection.getType() == ConnectionType.ssh || sessionConnection.getType() == ConnectionType.local || sessionConnection.getType() == ConnectionType.telnet) {
                    // The session logger's text is passed to the options as the failure detail.
                    TransportLogger sessionLogger = execSession.getSessionLogger();
                    options.onFailed(sessionLogger.getText());
                }
                if (callback != null) {
                    callback.onSessionConnectFailed(0);
                }

            }

            public void onMetadataUpdate() {
                // Metadata arrives after the command has run, so the session is closed
                try {
                    execSession.disconnect();
                } catch (Exception e) {
                }
            }
        }));
        execSession.connect();
    }

    /**
     * Does nothing when session storage is absent. Every re-entry from the result listener reuses
     * the same sessionId, so prompts and retries target the same session id. Throws
     * IllegalArgumentException for connection types other than ssh, none and both_ssh_telnet,
     * including a null type.
     */
    public final void createExecSession(final Connection connection, ExecCommand execCommand, int sessionId, final SessionCallback onSessionCreatedListener, KeepAliveSettings sessionParameters, final boolean isShowConnectionLogs) {
        SshOptions.LibTermiusResultListener resultListener = new SshOptions.LibTermiusResultListener() {
            public void onConnectionTypeSelected(ConnectionType type, boolean setCredentials) {
            }

            public void onChainConnected(Integer sessionId, int hostCount) {
            }

            // The identity picked in a prompt is merged into a clone of the connection, wrapped as
            // an active connection, and the whole setup runs again with it.
            public void onSetIdentity(Identity returnIdentity) {
                Connection clonedConnection = ExecSessionHelper.this.getClonedConnection(returnIdentity, connection);
                Connection activeConnection = new ActiveConnection(clonedConnection);
                ExecSessionHelper.this.createExecSession(activeConnection, execCommand, sessionId, onSessionCreatedListener, sessionParameters, isShowConnectionLogs);
            }

            // The passphrase is set on the key of a cloned connection before setup runs again; a
            // connection without an SSH key is treated as a cancel.
            public void onSetPassphrase(String passphrase) {
                ActiveConnection clonedConnection = new ActiveConnection(connection.cloneConnection());
                SshProperties sshProperties = clonedConnection.getSafeSshProperties();
                SshKeyDBModel clonedKey = sshProperties.getSshKey();
                if (clonedKey != null) {
                    clonedKey.setPassphrase(passphrase);
                    ExecSessionHelper.this.createExecSession(clonedConnection, execCommand, sessionId, onSessionCreatedListener, sessionParameters, isShowConnectionLogs);
                    return;
                }
                onCancel();
            }

            // If an exec session is stored under this id, only its disconnect is attempted, and
            // the storage cleanup here runs only when that disconnect throws; with no stored
            // session the cleanup runs at once. In both cases a HistoryUpdatedEvent is posted as
            // long as storage exists.
            public void onCancel() {
                SessionStorageService storageService = SessionManager.getInstance().mSessionStorageService;
                if (storageService != null) {
                    ExecSession session;
                    if ((session = (ExecSession) storageService.execSessions.get(sessionId)) != null) {
                        try {
                            session.disconnect();
                        } catch (Exception e) {
                            Logger.log((Throwable) e);
                            storageService.execSessions.remove(sessionId);
                            ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);
                            if (activeConnection != null) {
                                activeConnection.setConnectionStatus(ConnectionStatus.canceled);
                                storageService.getTerminalSessionHelper().removeTerminalSession(sessionId, true);
                            }
                        }
                    } else {
                        storageService.execSessions.remove(sessionId);
                        ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);
                        if (activeConnection != null) {
                            activeConnection.setConnectionStatus(ConnectionStatus.canceled);
                            storageService.getTerminalSessionHelper().removeTerminalSession(sessionId, true);
                        }
                    }

                    BusProvider.getInstance().post(new HistoryUpdatedEvent());
                }
            }

            // Retry restarts with the original connection and the outer sessionId.
            public void onRetry(Integer retrySessionId) {
                ExecSessionHelper.this.createExecSession(connection, execCommand, sessionId, onSessionCreatedListener, sessionParameters, isShowConnectionLogs);
            }

        };
        SessionStorageService store = SessionManager.getInstance().mSessionStorageService;
        if (store != null) {
            // The options carry the result listener above, so prompts and retries raised while
            // connecting come back into this method.
            final SshOptions options = new SshOptions(connection, (SshOptions.LibTermiusResultListener) resultListener, store.mInfoActivityController, sessionId, false, isShowConnectionLogs);
            AppSettings appSettings = AppSettings.getInstance();
            // Without advanced features, agent forwarding is switched off and the proxy cleared on
            // the connection's SSH properties before the ssh branch reads the proxy for the
            // transport creator.
            if (!appSettings.isAdvancedFeaturesEnabled()) {
                SshProperties sshProperties = connection.getSafeSshProperties();
                sshProperties.setUseAgentForwarding(false);
                sshProperties = connection.getSafeSshProperties();
                sshProperties.setProxy((Proxy) null);
            }

            // The same flag also decides whether connectExecSession attaches the log line
            // listener.
            if (isShowConnectionLogs) {
                options.showConnectionLogs();
            }

            ConnectionType type = connection.getType();
            if (type != null) {
                SshProperties safeSshProperties;
                switch (type) {
                    case ssh:
                        // Validation failure returns without creating a session and without
                        // calling the callback here.
                        if (!validateLibTermiusConnection(connection, options)) {
                            return;
                        }

                        safeSshProperties = connection.getSafeSshProperties();
                        // The transport creator keeps the command and these options; the proxy
                        // from the SSH properties is attached to it separately.
                        ExecTransportCreator transportCreator = new ExecTransportCreator(execCommand, options);
                        Proxy proxy = safeSshProperties.getProxy();
                        transportCreator.setProxy(proxy);
                        // The storage service serves as the saver, so createImpl stores the new
                        // session under sessionId.
                        ExecSessionCreator creator = new ExecSessionCreator(sessionId, (SessionSaver) store, (SessionCreator) transportCreator);

                        try {
                            ExecSession et = (ExecSession) creator.create();
                            // A null result is skipped without any callback; only a thrown
                            // exception reaches the failure path below.
                            if (et != null) {
                                this.connectExecSession(connection, onSessionCreatedListener, isShowConnectionLogs, options, et);
                            }
                        } catch (Exception e) {
                            // A creation failure reports a fixed localized message to the options
                            // and calls onSessionConnectFailed with the same argument the state
                            // listener's onFailed uses.
                            if (connection.getType() == ConnectionType.ssh) {
                                options.onFailed(TermiusApplication.getContext().getString(R.string.failed_on_create_terminal_session));
                            }

                            if (onSessionCreatedListener != null) {
                                onSessionCreatedListener.onSessionConnectFailed(0);
                            }
                        }

                        return;
                    case none:
                    case both_ssh_telnet:
                        // Instead of connecting, the options are asked to prompt for a connection
                        // type.
                        options.onPromptConnectionType();
                        return;
                    case local:
                    case telnet:
                    default:
                        break;
                }
            }
            // Reached for local, telnet, any other type and a null type, because the ssh, none and
            // both_ssh_telnet cases all return before this point.
            throw new IllegalArgumentException("Incorrect connection type for exec session");
        }

    }

    /**
     * Called from the state listener's disconnect and failure paths; it does nothing when storage
     * is missing.
     */
    public final void removeExecSession(int sessionId) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            sessionStorageService.execSessions.remove(sessionId);
        }

    }
}
