/*
 * Starts, tracks and tears down background port-forwarding sessions, each tied to a connection and
 * one forwarding rule. createPortForwardingSession prepares SshOptions (pro-mode limits,
 * validation, proxy, keep-alive), builds a session through the transport and session creators,
 * then connectPortForwardingSession attaches a state listener and connects. Prompts raised through
 * SshOptions come back to a result listener that re-enters createPortForwardingSession with an
 * adjusted connection, keyed by the same rule id. Shared state lives in the session storage
 * service held by SessionManager, namely its id-keyed map of port-forwarded sessions and its
 * notification helper; the public methods return early, or return an empty list, when that service
 * is null.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.SharedPreferences;

import com.valmenex.terminal.session.core.listener.state.SessionStateListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.session.storage.notification.NotificationHelper;
import com.server.auditor.ssh.client.session.storage.notification.NotificationType;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.ssh.settings.KeepAliveSettings;

import kotlin.NoWhenBranchMatchedException;
import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

public final class PortForwardingSessionHelper extends SessionHelper<PortForwardingSession> {

    /**
     * Registers the state listener before calling connect, so callbacks raised while connecting
     * are received; the listener turns session events into SshOptions results, rule cleanup and UI
     * refresh.
     */
    private void connectPortForwardingSession(final Connection connection, final IPFRule pfRule,
                                              final long pfId, final SshOptions sshOptions,
                                              final PortForwardingSession session) {
        session.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onMetadataUpdate() {

            }

            @Override
            public void onConnect() {
                // Success is reported to SshOptions before broadcasting, and the forwarding
                // notification is shown only if both the storage service and its notification
                // helper exist.
                sshOptions.onSuccess();

                notifyConnectionsChanged();
                SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
                if (sessionStorageService == null)
                    return;

                NotificationHelper notificationHelper = sessionStorageService.mNotificationHelper;
                if (notificationHelper != null)
                    notificationHelper.showPortForwardingNotification(pfRule, connection);
            }

            @Override
            public void onDisconnect() {
                // Releases SshOptions first, then removePFRule drops the map entry for this id,
                // hides its notification and updates the foreground notification.
                sshOptions.unlock();

                removePFRule(pfId);
                notifyConnectionsChanged();
            }

            @Override
            public void onFailed(Exception e) {
                // The failure text is the session log followed directly by the exception message
                // with no separator, so a log of "Connecting\n" and a message of "Auth failed"
                // give "Connecting\nAuth failed".
                String message = session.getSessionLogger().getText() + e.getMessage();
                sshOptions.onFailed(message);
                // Cleanup runs after the failure is reported, removing this id's map entry and
                // notification.
                removePFRule(pfId);
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }
        });
        session.connect();
    }

    public void createPortForwardingSession(final Connection connection, final IPFRule pfRule, final long pfId) {
        // Each call builds a fresh listener bound to this call's connection, rule and id; answers
        // to prompts restart the whole setup by calling this method again rather than resuming it.
        SshOptions.LibTermiusResultListener libTermiusResultListener = new SshOptions.LibTermiusResultListener() {

            @Override
            public void onRetry(Integer attempt) {
                // Retries with the same connection; the attempt number is not used.
                createPortForwardingSession(connection, pfRule, pfId);
            }

            @Override
            public void onSetIdentity(Identity identity) {
                // The identity is applied to a clone, so the connection passed in keeps its
                // original credentials.
                Connection clonedConnection = getClonedConnection(identity, connection);
                createPortForwardingSession(clonedConnection, pfRule, pfId);
            }

            @Override
            public void onSetPassphrase(String passphrase) {
                SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
                if (sessionStorageService != null) {
                    // The clone is wrapped as an ActiveConnection and stored under the rule id
                    // before retrying, so the storage entry carries the new passphrase; with no
                    // SSH key the retry uses the clone unchanged.
                    Connection clonedConnection = new ActiveConnection(connection.cloneConnection());
                    SshProperties sshProperties = clonedConnection.getSafeSshProperties();
                    SshKeyDBModel key = sshProperties.getSshKey();
                    if (key != null)
                        key.setPassphrase(passphrase);
                    sessionStorageService.updateActiveConnection((int) pfId, (ActiveConnection) clonedConnection);
                    createPortForwardingSession(clonedConnection, pfRule, pfId);
                } else {
                    // Without a storage service the prompt is treated as a cancel, and
                    // disconnectPortForwardingSession then returns at once as well.
                    this.onCancel();
                }
            }

            @Override
            public void onCancel() {
                // Cancelling any prompt tears down whatever is registered for this rule id.
                disconnectPortForwardingSession(pfId);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType type, boolean isAuth) {
                // Not required.
            }

            @Override
            public void onChainConnected(Integer chainId, int index) {
                // Not required.
            }
        };

        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService == null)
            return;

        LibTermiusInfoActivityController libTermiusInfoActivityController = sessionStorageService.getInfoActivityController();
        // The rule id is narrowed to int because the storage map uses int keys.
        SshOptions sshOptions = new SshOptions(connection, libTermiusResultListener, libTermiusInfoActivityController, (int) pfId, false, false);

        AppSettings userPreferences = AppSettings.getInstance();
        // Outside pro mode, agent forwarding and the proxy are switched off on the passed
        // connection object itself, so the change stays on the caller's instance and the proxy
        // block below is skipped.
        if (!userPreferences.isProModeActive()) {
            connection.getSafeSshProperties().setUseAgentForwarding(false);
            connection.getSafeSshProperties().setProxy(null);
        }

        // On false, validateLibTermiusConnection has already reported an error or a prompt to
        // SshOptions, so this only returns; a prompt answer re-enters this method through the
        // listener.
        if (!validateLibTermiusConnection(connection, sshOptions))
            return;

        Proxy proxy = connection.getSafeSshProperties().getProxy();
        if (proxy != null) {
            ProxyOptions proxyOptions = new ProxyOptions();
            proxyOptions.setHost(proxy.getHost());
            proxyOptions.setPort(proxy.getPort());
            Identity proxyAuth = proxy.getIdentity();
            // Proxy credentials are copied only when the proxy has an identity; otherwise username
            // and password stay unset.
            if (proxyAuth != null) {
                proxyOptions.setUsername(proxyAuth.getUsername());
                proxyOptions.setPassword(proxyAuth.getPassword());
            }

            // Maps the proxy kind to the integer code ProxyOptions takes: http gives 1, socks4
            // gives 2, socks gives 3, and a missing type falls back to 1 like http; any other enum
            // value throws.
            int proxyType;
            ProxyType type = proxy.getType();
            if (type != null) {
                switch (type) {
                    case http: {
                        proxyType = 1;
                        break;
                    }

                    case socks:
                        proxyType = 3;
                        break;

                    case socks4:
                        proxyType = 2;
                        break;

                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } else {
                proxyType = 1;
            }

            proxyOptions.setType(proxyType);

            sshOptions.setProxyOptions(proxyOptions);
        }

        AppComponent factory = AppComponent.getInstance();
        SharedPreferences sharedPreferences = factory.getPreferences();
        // Keep-alive values are read from shared preferences on every call, so a changed setting
        // applies to the next session created.
        KeepAliveSettings keepAliveSettings = new KeepAliveSettings(sharedPreferences);
        sshOptions.setKeepAliveInterval(keepAliveSettings.getKeepAliveInterval());
        sshOptions.setKeepAliveWantReply(keepAliveSettings.getKeepAliveMaxCount());

        // The transport creator binds the rule to the transport it builds, and the session creator
        // ties that transport to the rule id and the storage service.
        PortForwardingTransportCreator portForwardingTransportCreator =
                new PortForwardingTransportCreator(sshOptions, pfRule);
        PortForwardingSessionCreator portForwardingSessionCreator = new PortForwardingSessionCreator(
                pfId,
                SessionManager.getInstance().mSessionStorageService,
                portForwardingTransportCreator);

        // Creation failures are caught here; only ssh connections report a failure message, other
        // types end silently, and a null session skips connecting.
        PortForwardingSession session = null;
        try {
            session = portForwardingSessionCreator.create();
        } catch (Exception e) {
            if (connection.getType() == ConnectionType.ssh) {
                sshOptions.onFailed(TermiusApplication.getTermiusAppContext().getString(R.string.failed_on_create_background_session));
            }
        }

        if (session != null) {
            connectPortForwardingSession(connection, pfRule, pfId, sshOptions, session);
        }
    }

    /**
     * Iterates a snapshot of keys from getPFRulesIds, so disconnect handlers that remove map
     * entries do not disturb the loop.
     */
    public void disconnectAllPFRules() {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            for (int id : getPFRulesIds()) {
                disconnectPortForwardingSession(id);
            }
        }
    }


    /**
     * A live session is disconnected and its onDisconnect handler does the cleanup; if disconnect
     * throws, the error is logged and the rule is removed here instead.
     */
    public void disconnectPortForwardingSession(long id) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService == null)
            return;

        PortForwardingSession session = sessionStorageService.mPortForwardedSessions.get((int) id);
        if (session != null) {
            try {
                session.disconnect();
            } catch (Exception e) {
                Logger.logError(e);
                removePFRule(id);
            }
        } else {
            // With no live session, the rule notification, map entry and foreground notification
            // are still cleared, so leftover UI for this id goes away.
            AppComponent appComponent = AppComponent.getInstance();
            RuleDBModel ruleDBModel = appComponent.getPFRulesDBAdapter().getItemByLocalId(id);
            sessionStorageService.mNotificationHelper.hidePortForwardingNotification(ruleDBModel);

            sessionStorageService.mPortForwardedSessions.remove((int) id);
            sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
            notifyConnectionsChanged();
        }
    }

    /**
     * Returns a new list of the map keys in index order, or an empty list when the storage service
     * is missing, so callers may change the map while walking it.
     */
    public List<Integer> getPFRulesIds() {
        List<Integer> ids;
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            ids = new ArrayList<>();
            for (int i = 0, size = sessionStorageService.mPortForwardedSessions.size(); i < size; i++) {
                ids.add(sessionStorageService.mPortForwardedSessions.keyAt(i));
            }
        } else {
            ids = new ArrayList<>();
        }
        return ids;
    }

    /**
     * Looks up the rule by local id to hide its notification, drops the session entry, updates the
     * foreground notification and broadcasts; it does not disconnect the session.
     */
    public void removePFRule(long id) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            AppComponent appComponent = AppComponent.getInstance();
            RuleDBModel ruleDBModel = appComponent.getPFRulesDBAdapter().getItemByLocalId(id);
            sessionStorageService.mNotificationHelper.hidePortForwardingNotification(ruleDBModel);
            sessionStorageService.mPortForwardedSessions.remove((int) id);
            sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
            notifyConnectionsChanged();
        }
    }
}
