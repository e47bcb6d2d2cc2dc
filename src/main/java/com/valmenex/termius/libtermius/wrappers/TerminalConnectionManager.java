/*
 * Starts and reopens terminal sessions and sends port-knocking sequences. A start first merges
 * group settings into the connection and fills in default ports. It then gets a session id from
 * the SessionManager singleton and connects with TerminalSettings built from the default
 * preferences, assets and screen density. A per-session callback is registered with that connect.
 * When the session connects, the callback updates the saved host's history and reports analytics.
 * It also runs a startup snippet, may turn autocomplete on and opens TerminalActivity. Shared
 * state lives in SessionManager, keyed by the integer session id.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.knocking.PauseKnockingRule;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.knocking.PortKnockingRule;
import com.server.auditor.ssh.client.knocking.TcpKnockingRule;
import com.server.auditor.ssh.client.knocking.UdpKnockingRule;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.ssh.SessionCreationCallback;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;
import com.server.auditor.ssh.client.utils.connection.ConnectionTypeResolver;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;
import com.server.auditor.ssh.client.utils.hosts.TelnetPropertiesLoader;
import com.valmenex.terminal.events.AutocompleteStateChangedEvent;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.base.BaseSession;
import com.server.auditor.ssh.client.connection.SessionCallback;
import com.server.auditor.ssh.client.connection.sessions.SessionRecord;
import com.server.auditor.ssh.client.connection.sessions.SnippetExecutionResult;


import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static helpers only; nothing is stored on the class itself.
 */
public class TerminalConnectionManager {

    /**
     * Used when a connection's SSH properties carry a null or zero port.
     */
    public static final int DEFAULT_SSH_PORT = 22;
    /**
     * Used when a connection's Telnet properties carry a null or zero port.
     */
    public static final int DEFAULT_TELNET_PORT = 23;

    /**
     * Allocates an id for the connection, then looks the connection up again by that id. If
     * SessionManager returns no active connection for it, the id comes back without any connect
     * call. The id is returned on both paths, so the return value alone does not show that
     * connecting started.
     */
    private static int allocateNewSessionIdAndConnect(Context context, Connection connection, boolean isAddLogs,
                                               boolean isSftpEdit, boolean isQuickSftpEdit, String sftpCmd, boolean isOnlySnippet) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        int sessionId = SessionManager.getInstance().allocateNextTerminalSessionId(connection);
        Connection currentConn = SessionManager.getInstance().getActiveConnection(sessionId);
        if (currentConn == null) return sessionId;
        // The SFTP values go onto the connection that SessionManager returns for this id, not onto
        // the argument.
        currentConn.setSftpCommand(sftpCmd);
        currentConn.setSftpEdit(isSftpEdit);
        currentConn.setQuickSftpEdit(isQuickSftpEdit);
        // Terminal settings are built per session from the default shared preferences, the app
        // assets, this connection and the screen's scaled density.
        TerminalSettings terminalSettings = new TerminalSettings(PreferenceManager.getDefaultSharedPreferences(context), context.getResources().getAssets(), currentConn, displayMetrics.scaledDensity);
        SessionManager.getInstance().connectTerminalSession(currentConn, terminalSettings,
                sessionId, new SessionCreatedListener(context, currentConn, sessionId, isOnlySnippet), isAddLogs, isOnlySnippet);
        // With a startup snippet present, an empty SnippetExecutionResult is registered under the
        // id. The snippet listener in SessionCreatedListener later reads it back by the same id to
        // store the exit code, and does nothing if none is registered.
        if (currentConn.getSshProperties() != null && currentConn.getSshProperties().getStartupSnippet() != null) {
            currentConn.getSshProperties().getStartupSnippet();
            final SnippetExecutionResult snippetExecutionResult = new SnippetExecutionResult();
            snippetExecutionResult.setSessionId(sessionId);
            SessionManager.getInstance().putSnippetExecutionResult(sessionId, snippetExecutionResult);
        }
        return sessionId;
    }

    /**
     * Only a Host that has a group is changed; every other connection passes through untouched.
     * The group's database id picks the merge: telnet loads the group Telnet properties, ssh
     * merges the group SSH config, and both_ssh_telnet does SSH first and then Telnet. Any other
     * type merges nothing. The host is changed in place.
     */
    public static void mergeGroupConfig(Connection connection) {
        if (connection instanceof Host) {
            Host host = (Host) connection;
            if (host.getGroup() != null) {
                ConnectionType type = ConnectionTypeResolver.resolve(host.getGroup().getIdInDatabase());

                switch (type) {
                    case telnet:
                        TelnetPropertiesLoader.loadGroupTelnetProperties(host);
                        break;
                    case ssh:
                        HostUtils.mergeGroupSshConfig(host);
                        break;
                    case both_ssh_telnet:
                        HostUtils.mergeGroupSshConfig(host);
                        TelnetPropertiesLoader.loadGroupTelnetProperties(host);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The session id travels as the "parameter_history" extra. SINGLE_TOP together with CLEAR_TOP
     * brings an existing TerminalActivity forward instead of stacking a new one.
     */
    public static void openActiveTerminalSession(Context context, int sessionId) {
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        intent.putExtra("parameter_history", sessionId).putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Reopens the first active session whose host id equals this connection's id; active
     * connections without a host id never match. With no match, a fresh session is started with no
     * callback.
     */
    public static void openLastActiveTerminalSession(Context context, Connection connection) {
        List<ActiveConnection> connections = SessionManager.getInstance().getActiveTerminalConnection();
        for (ActiveConnection connection1 : connections) {
            if (connection1.getHostId() != null && connection1.getHostId().equals(connection.getId())) {
                openActiveTerminalSession(context, (int) connection1.getId());
                return;
            }
        }
        startTerminalSession(context, connection);
    }

    /**
     * For an SSH host, looks up a chain record by the id of its SSH properties. If that chain
     * lists at least one host, the first chained host replaces the input, so knocking is sent to
     * the first hop. A null host, a non-SSH host or an empty chain returns the input unchanged.
     */
    private static Host getFirstHostIfTargetIsJump(Host host) {
        if (host != null && host.getType() == ConnectionType.ssh) {
            ChainingHost chainHost = AppComponent.getInstance().getChainHostsDBAdapter().getChainHostAppModelByConfigId(host.getSafeSshProperties().getDbId());
            if (chainHost != null && chainHost.getHostList().size() > 0) {
                host = chainHost.getHostList().get(0);
            }
        }
        return host;
    }

    /**
     * Entries are separated by commas, and each is "port" or "port:protocol". For example,
     * "7000,8000:UDP,500:P" gives TCP 7000, UDP 8000 and a pause rule built from 500. All rules go
     * to one PortKnocker call for the resolved host's address.
     */
    public static void portKnocking (Host host, String postKnocking, PortKnocker.KnockListener listener) {
        final Host returnedHost = getFirstHostIfTargetIsJump(host);
        PortKnocker portKnocker = new PortKnocker(returnedHost.getHost());
        // Parse knocking ports
        final List<PortKnockingRule> rules = new ArrayList<>();
        String[] splitKnockingPorts = postKnocking.split(",");
        for (String splitKnockingPort : splitKnockingPorts) {
            String[] portParams = splitKnockingPort.split(":");
            // String.split drops trailing empty strings. An entry of only colons, such as ":",
            // yields an empty array and is skipped, while "7000:" yields just "7000".
            if (portParams.length > 0) {
                // An empty or non-numeric port, as in "7000,,9000" or "abc", makes parseInt throw
                // NumberFormatException, which PortKnockingRunFragment shows as an error row.
                int port = Integer.parseInt(portParams[0].trim());
                // Exactly two parts choose the protocol, ignoring case; any protocol besides TCP,
                // UDP or P adds no rule. Any other count falls to TCP, so "7000:TCP:x" still
                // becomes TCP 7000.
                if (portParams.length == 2) {
                    String protocol = portParams[1].trim();
                    if (protocol.equalsIgnoreCase("TCP")) {
                        rules.add(new TcpKnockingRule(port));
                    } else if (protocol.equalsIgnoreCase("UDP")) {
                        rules.add(new UdpKnockingRule(port));
                    } else if (protocol.equalsIgnoreCase("P")) {
                        rules.add(new PauseKnockingRule(port));
                    }
                } else {
                    rules.add(new TcpKnockingRule(port));
                }
            }
        }

        // Rules keep the order in which they appear in the input string.
        portKnocker.knock(listener, rules.toArray(new PortKnockingRule[rules.size()]));
    }

    /**
     * No logging, no callback, not snippet-only.
     */
    public static void startHostTerminalSession(Context context, Connection connection) {
        startTerminalSession(context, connection, false, null, false);
    }

    /**
     * Same as a plain start, but asks SessionManager to add logs.
     */
    public static void startHostTerminalSessionWithLogs(Context context, Connection connection) {
        startTerminalSession(context, connection, true, null, false);
    }

    /**
     * The snippet-only flag reaches connectTerminalSession and changes which analytics label
     * SessionCreatedListener reports.
     */
    public static void startSnippetTerminalSession(Context context, Connection connection, SessionCreationCallback sessionCreatedListener, boolean isSnippetOnly) {
        startTerminalSession(context, connection, false, sessionCreatedListener, isSnippetOnly);
    }

    public static void startTerminalSession(Context context, Connection connection) {
        startTerminalSession(context, connection, null);
    }

    public static void startTerminalSession(Context context, Connection connection, SessionCreationCallback sessionCreatedListener) {
        startTerminalSession(context, connection, false, sessionCreatedListener, false);
    }

    /**
     * Every public start ends here. Group config is merged before the port checks, so only a port
     * that is still null or zero afterwards is replaced. For example, SSH port 0 becomes 22. The
     * callback gets the same id that SessionCreatedListener uses, once
     * allocateNewSessionIdAndConnect returns.
     */
    private static void startTerminalSession(Context context, Connection connection, boolean isAddLogs, SessionCreationCallback sessionCreatedListener, boolean isSnippetOnly) {
        mergeGroupConfig(connection);
        if (connection.getSshProperties() != null && (connection.getSshProperties().getPort() == null ||
                connection.getSshProperties().getPort() == 0)) {
            connection.getSshProperties().setPort(DEFAULT_SSH_PORT);
        }
        if (connection.getTelnetProperties() != null && (connection.getTelnetProperties().getPort() == null ||
                connection.getTelnetProperties().getPort() == 0)) {
            connection.getTelnetProperties().setPort(DEFAULT_TELNET_PORT);
        }
        ActiveConnection activeConnection = new ActiveConnection(connection);
        activeConnection.setSftpCommand(connection.getSftpCommand());
        activeConnection.setSftpEdit(connection.isSftpEdit());
        activeConnection.setQuickSftpEdit(connection.isQuickSftpEdit());
        int sessionId = allocateNewSessionIdAndConnect(context, connection, isAddLogs, connection.isSftpEdit(), connection.isQuickSftpEdit(), connection.getSftpCommand(), isSnippetOnly);
        if (sessionCreatedListener != null) {
            sessionCreatedListener.onSessionCreated(sessionId);
        }
    }

    /**
     * One instance per session. Each event looks up the session record by mSessionId through
     * SessionManager's storage service instead of keeping a reference to the connection.
     */
    private static final class SessionCreatedListener implements SessionCallback {

        private final Context mContext;
        private final int mSessionId;
        /**
         * In the SSH branch this swaps the connection label for SNIPPET. In the Telnet and local
         * branches it suppresses tracking.
         */
        private boolean mIsOnlySnippet;

        private SessionCreatedListener(Context context, Connection connection, int sessionId, boolean isOnlySnippet) {
            mContext = context;
            mSessionId = sessionId;
            mIsOnlySnippet = isOnlySnippet;
        }

        /**
         * Does nothing unless snippets and pro features are both enabled, the properties are
         * non-null and the startup snippet has a non-empty script. The listener is set before the
         * script is sent.
         */
        private void startSnippet(TerminalSession terminalSession, ConnectionProperties properties) {
            if (!AppSettings.getInstance().isSnippetsEnabled() || !AppSettings.getInstance().isProFeaturesEnabled() ||
                    properties == null)
                return;
            SnippetItem startupSnippet = properties.getStartupSnippet();
            if (startupSnippet != null && !TextUtils.isEmpty(startupSnippet.getScript())) {
                terminalSession.setSnippetListener(output -> {
                    SnippetExecutionResult snippetExecutionResult =
                            SessionManager.getInstance().getSnippetExecutionResult(mSessionId);
                    if (snippetExecutionResult != null) {
                        // A digits-only output becomes the exit code, so "0" gives 0 and "127"
                        // gives 127. Empty output, or output like "-1" or "0\n", stores
                        // Integer.MIN_VALUE. A digits-only value beyond the int range, such as
                        // 3000000000, makes Integer.valueOf throw.
                        if (!TextUtils.isEmpty(output) && TextUtils.isDigitsOnly(output))
                            snippetExecutionResult.setExitCode(Integer.valueOf(output));
                        else
                            snippetExecutionResult.setExitCode(Integer.MIN_VALUE);
                        SessionManager.getInstance().putSnippetExecutionResult(mSessionId, snippetExecutionResult);
                    }
                });
                // When the snippet is set to execute, the trailing newline submits it to the
                // shell; otherwise the script is only typed in.
                if (startupSnippet.isExecute()) {
                    terminalSession.sendText(startupSnippet.getScript() + "\n");
                } else {
                    terminalSession.sendText(startupSnippet.getScript());
                }
            }
        }

        @Override
        public void onSessionConnected(BaseSession baseSession) {
            SessionManager sessionManager = SessionManager.getInstance();
            if (sessionManager.mSessionStorageService == null) {
                return;
            }
            SessionRecord record = sessionManager.mSessionStorageService.mTerminalSessions.get(mSessionId);
            if (record == null) {
                return;
            }
            Connection connection = record.getActiveConnection();
            HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
            // Only connections tied to a saved host update the hosts table.
            if (connection.getHostId() != null) {
                HostDBModel hostAppModel = hostsDBAdapter.getItemByLocalId(connection.getHostId());
                if (hostAppModel != null) {
                    hostAppModel.setRecentConnectionDate(DateUtils2.formatDate(new Date()));
                    hostAppModel.setUseCounter(hostAppModel.getUseCounter() + 1);
                    hostAppModel.setInteractionDate(DateUtils2.formatDate(new Date()));
                    hostsDBAdapter.editByLocalId(hostAppModel.getIdInDatabase(), hostAppModel.toContentValues());
                    BusProvider.getInstance().post(new HistoryUpdatedEvent());
                }
            }
            SshProperties sshProperties = connection.getSshProperties();
            AvoTracker.ConnectionType connectionType;
            boolean needShowWelcomeBanner = true;
            // Connection type ordinal: 0 local, 1 ssh, 2 telnet
            switch (connection.getType().ordinal()) {
                case 1:
                    if (!mIsOnlySnippet) {
                        connectionType = AvoTracker.ConnectionType.SSH;
                        if (connection.getSshProperties() != null) {
                            // Mosh wins over port forwarding, which wins over plain SSH. A mosh
                            // connection that also forwards ports is reported as MOSH. The
                            // port-forwarding flag is a Boolean, so null is checked before
                            // unboxing.
                            if (connection.getSshProperties().isUseMosh()) {
                                connectionType = AvoTracker.ConnectionType.MOSH;
                            } else if (connection.getSshProperties().isIsPortForwarding() != null &&
                                    connection.getSshProperties().isIsPortForwarding()) {
                                connectionType = AvoTracker.ConnectionType.PORT_FORWARDING;
                            }
                        }
                        AnalyticsManager.getInstance().trackConnect(connection, connectionType.toString());
                    } else {
                        AnalyticsManager.getInstance().trackConnect(connection, AvoTracker.ConnectionType.SNIPPET.toString());
                    }
                    startSnippet((TerminalSession) baseSession, sshProperties);
                    // For SSH, the SSH properties decide whether TerminalActivity opens.
                    needShowWelcomeBanner = sshProperties.isNeedShowTerminal();
                    break;
                // Telnet sends no startup snippet and keeps the terminal shown.
                case 2:
                    if (!mIsOnlySnippet) {
                        AnalyticsManager.getInstance().trackConnect(connection, AvoTracker.ConnectionType.TELNET.toString());
                    }
                    break;
                case 0:
                    if (!mIsOnlySnippet) {
                        AnalyticsManager.getInstance().trackConnect(connection, AvoTracker.ConnectionType.LOCAL.toString());
                    }
                    startSnippet((TerminalSession) baseSession, connection.getLocalProperties());
                    needShowWelcomeBanner = connection.getLocalProperties().isNeedShowTerminal();
                    break;
                default:
                    break;
            }
            // Needs pro features and the per-connection autocomplete setting, which defaults to
            // true when unset. The state is saved as the Pressed ordinal under
            // "key_autocomplete_state", and the posted event tells listeners to read it again.
            if (AppSettings.getInstance().isProFeaturesEnabled()) {
                SharedPreferences sharedPreferences = AppComponent.getInstance().getPreferences();
                if (sharedPreferences.getBoolean(
                        mContext.getString(R.string.settings_key_enable_ac_for_new_connection), true)) {
                    sharedPreferences.edit().putInt("key_autocomplete_state",
                            KeyTextView.KeyTextViewState.Pressed.ordinal()).apply();
                    BusProvider.getInstance().post(new AutocompleteStateChangedEvent());
                }
            }
            // Returning here leaves the session running without opening TerminalActivity.
            if (!needShowWelcomeBanner)
                return;
            // Same intent and flags as openActiveTerminalSession, using this callback's session
            // id.
            Bundle bundle = new Bundle();
            Intent intent = new Intent(mContext, TerminalActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("parameter_history", mSessionId).putExtras(bundle);
            mContext.startActivity(intent);
        }

        @Override
        public void onSessionConnectFailed(int error) {
            SessionManager sessionManager = SessionManager.getInstance();
            if (sessionManager.mSessionStorageService == null) {
                return;
            }

            SessionRecord record = sessionManager.mSessionStorageService.mTerminalSessions.get(mSessionId);
            if (record == null) {
                return;
            }

            Connection connection = record.getActiveConnection();
            if (connection == null) {
                return;
            }

            HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
            if (connection.getHostId() != null) {
                HostDBModel hostAppModel = hostsDBAdapter.getItemByLocalId(connection.getHostId());
                if (hostAppModel != null) {
                    hostAppModel.setInteractionDate(DateUtils2.formatDate(new Date()));
                    hostsDBAdapter.editByLocalId(hostAppModel.getIdInDatabase(), hostAppModel.toContentValues());
                }
            }
        }

        @Override
        public void onSessionDisconnected(BaseSession baseSession) {

        }
    }
}
