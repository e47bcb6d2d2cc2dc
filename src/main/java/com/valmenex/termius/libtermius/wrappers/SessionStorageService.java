/*
 * Keeps each open session of the app in SparseArray maps, one per session type, keyed by int
 * session id, and hands the service itself to bound clients through a local Binder. Requests to
 * create, close or list sessions go to helpers held by the SessionManager singleton. The
 * SessionSaver save methods store sessions as they become available and refresh the foreground
 * notification from the terminal, SFTP and port forwarding counts. The service schedules its own
 * stop ten seconds after an unbind that leaves none of those three kinds, handles close actions
 * sent by intent, and uses event bus messages to start or cancel a timer that disconnects all
 * sessions.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valmenex.terminal.logging.RaceLog;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.SshAgentStorage;
import com.valmenex.termius.libtermius.SshAgentStorageObserver;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.server.auditor.ssh.client.connection.events.IdHolder;
import com.server.auditor.ssh.client.session.events.BackgroundTimerStopEvent;
import com.server.auditor.ssh.client.connection.sessions.SessionSaver;
import com.server.auditor.ssh.client.connection.sessions.SnippetExecutionResult;
import com.server.auditor.ssh.client.connection.sessions.SessionRecord;
import com.server.auditor.ssh.client.session.storage.notification.NotificationHelper;
import com.server.auditor.ssh.client.session.storage.notification.NotificationType;
import com.server.auditor.ssh.client.connection.SessionCallback;
import com.server.auditor.ssh.client.ssh.settings.KeepAliveSettings;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

import logging.core.Logger;
import org.greenrobot.eventbus.Subscribe;

/**
 * Service that holds the active terminal, SFTP, port forwarding, exec and host chain sessions
 * and keeps the foreground notification for them up to date.
 */
public class SessionStorageService extends Service implements SessionSaver {
    /**
     * Single binder instance that every onBind call returns, so all local clients reach this same
     * service object.
     */
    private final SessionStorageServiceBinder mBinder = new SessionStorageServiceBinder();
    NotificationHelper mNotificationHelper;
    private SharedPreferences mSharedPreferences;
    private SshAgentStorage mSshAgentStorage;
    /**
     * A record can hold only an ActiveConnection, placed by allocateTerminalSessionId, before
     * saveTerminalSession attaches the TerminalSession; callers passing long ids have them cast to
     * int keys here and in the other maps.
     */
    final SparseArray<SessionRecord> mTerminalSessions = new SparseArray<>();
    final SparseArray<FileSystemSession> mLibTermiusSftpSessions = new SparseArray<>();
    final SparseArray<ExecSession> execSessions = new SparseArray<>();
    final SparseArray<PortForwardingSession> mPortForwardedSessions = new SparseArray<>();
    final SparseArray<HostChainSession> mHostChainSessions = new SparseArray<>();
    private final SparseArray<SnippetExecutionResult> mSnippetExecutionResults = new SparseArray<>();
    /**
     * Delayed stopSelf runnable posted by onUnbind; null when no stop is scheduled, and cleared by
     * onBind or cancelPendingStop so a newly bound client keeps the service alive.
     */
    private Runnable pendingStop = null;
    final LibTermiusInfoActivityController mInfoActivityController = new LibTermiusInfoActivityController();
    public static final String ACTION_CLOSE_CHOSEN_CONNECTION = "action_close_chosen_connection";
    public static final String ACTION_CLOSE_PF_RULE = "action_close_port_forwarding_rule";
    public static final String EXTRA_CONNECTION_ID_CLOSE = "connection_close_item";
    public static final String NOTIFICATION_ENABLED_KEY = "notification";
    public static final String EXPANDED_NOTIFICATIONS_ENABLED_KEY = "expanded_notifications";
    /**
     * Non-null only while a background disconnect timer is running; startBackgroundTimer relies on
     * this to avoid starting a second one.
     */
    private CountDownTimer mCountDownTimer;
    private Handler mHandler;


    /**
     * Maps the session type to the matching disconnect call, destroying terminal and SFTP
     * sessions; any other type falls through the switch and is ignored.
     */
    private void disconnectSession(final SessionType type, final int id) {
        switch (type) {
            case Terminal:
                disconnectTerminalSession(id, true);
                break;
            case FileSystem:
                disconnectSftpSession(id, true);
                break;
            case Background:
                disconnectPFRule(id);
                break;
        }
    }

    private void initSshAgentStorage() {
        SshAgentStorageObserver observer = new SshAgentStorageObserver() {
            @Override
            public void onStateChanged(int eventType) {
                Logger.debug("--- SshAgentStorageObserver onStateChanged eventType " + eventType);
            }
        };
        mSshAgentStorage = new SshAgentStorage(observer);
    }

    /**
     * Counts only terminal, SFTP and port forwarding sessions; exec and host chain sessions kept
     * in the other maps do not keep the notification or the service alive.
     */
    private boolean isSessionsExisted() {
        return mTerminalSessions.size() != 0
                || mLibTermiusSftpSessions.size() != 0
                || mPortForwardedSessions.size() != 0;
    }

    /**
     * Reserves the id with a record holding just the connection, so getActiveConnection and
     * notification updates work before the terminal session itself is saved; an existing record
     * under the same id is replaced.
     */
    public void allocateTerminalSessionId(final int sessionId, ActiveConnection connection) {
        SessionRecord record = new SessionRecord();
        record.setActiveConnection(connection);
        mTerminalSessions.put(sessionId, record);
    }

    /**
     * Same cancellation as in onBind, for callers that need the service kept running without
     * binding.
     */
    void cancelPendingStop() {
        if (pendingStop != null) {
            mHandler.removeCallbacks(pendingStop);
            pendingStop = null;
            Logger.debug("SessionManager: SessionStorageService cancelPendingStop");
        }
    }

    public void closeAllRemoteTerminalSessions() {
        SessionManager.getInstance().terminalSessionHelper.closeAllRemoteTerminalSessions();
    }

    public void closeHostChainSession(int sessionId) {
        SessionManager.getInstance().hostChainSessionHelper.closeHostChainSession(sessionId);
    }

    /**
     * Drops foreground state and removes the notification even if sessions still exist, unlike
     * updateNotification, which cancels only when none remain.
     */
    public void closeNotification() {
        stopForeground(true);
        mNotificationHelper.cancelNotification();
    }

    public void createExecSession(Connection connection, ExecCommand execCommand,
                                  SessionCallback sessionCallback,
                                  KeepAliveSettings keepAliveSettings,
                                  boolean hasSshpassUtility) {
        int id = SessionManager.getInstance().allocateNextExecSessionId();
        SessionManager.getInstance().execSessionHelper
                .createExecSession(connection, execCommand, id, sessionCallback,
                        keepAliveSettings, hasSshpassUtility);
    }

    public void createHostChainSession(List<Host> members, LibTermiusInfoActivityController.InfoActivityRequest request) {
        SessionManager.getInstance().hostChainSessionHelper.createHostChainSession(members, request);
    }

    public void createPortForwardingSession(Connection connection, IPFRule rule, long id) {
        SessionManager.getInstance().portForwardingSessionHelper.createPortForwardingSession(connection, rule, id);
    }

    public void createSftpSession(Connection connection, int sessionId, SessionCallback sessionCallback) {
        SessionManager.getInstance().sftpSessionHelper.createSftpSession(connection, sessionId, sessionCallback);
    }

    public void createTerminalSession(Connection connection, TerminalSettings terminalSettings,
                                      int sessionId, SessionCallback sessionCallback,
                                      boolean useKeepAliveSetting,
                                      boolean hasSshpassUtility) {
        SessionManager.getInstance().terminalSessionHelper.createTerminalSession(connection,
                terminalSettings, sessionId, sessionCallback, useKeepAliveSetting,
                hasSshpassUtility);
    }

    public void disconnectAllPFRules() {
        SessionManager.getInstance().portForwardingSessionHelper.disconnectAllPFRules();
    }

    /**
     * Differs from disconnectAllSession only in the terminal step, which uses
     * closeAllRemoteTerminalSessions instead of disconnectAllTerminalSessions.
     */
    public void disconnectAllRemoteSessions() {
        closeAllRemoteTerminalSessions();
        disconnectAllSftpSessions();
        disconnectAllPFRules();
    }

    /**
     * Exec and host chain sessions are not touched here.
     */
    public void disconnectAllSession() {
        disconnectAllTerminalSessions();
        disconnectAllSftpSessions();
        disconnectAllPFRules();
    }

    public void disconnectAllSftpSessions() {
        SessionManager.getInstance().sftpSessionHelper.disconnectAllSftpSessions();
    }

    public void disconnectAllTerminalSessions() {
        SessionManager.getInstance().terminalSessionHelper.disconnectAllTerminalSessions();
    }

    public void disconnectPFRule(long id) {
        SessionManager.getInstance().portForwardingSessionHelper.disconnectPortForwardingSession(id);
    }

    public void disconnectSftpSession(long id, boolean needDestroySession) {
        SessionManager.getInstance().sftpSessionHelper.disconnectSftpSession(id, needDestroySession);
    }

    public void disconnectTerminalSession(int id, boolean needDestroySession) {
        SessionManager.getInstance().terminalSessionHelper.disconnectTerminalSession(id, needDestroySession);
    }

    public void disconnectTerminalSession(Connection connection) {
        SessionManager.getInstance().terminalSessionHelper.disconnectTerminalSession(connection);
    }

    /**
     * Returns null both when the id was never allocated and when its record has no connection set.
     */
    @Nullable
    public ActiveConnection getActiveConnection(int sessionId) {
        ActiveConnection connection = null;
        SessionRecord record = mTerminalSessions.get(sessionId, null);
        if (record != null) {
            connection = record.getActiveConnection();
        }
        return connection;
    }

    public List<ActiveConnection> getActiveTerminalConnection() {
        return SessionManager.getInstance().terminalSessionHelper.getActiveTerminalConnection();
    }

    public PortForwardingSession getBackgroundSession(long id) {
        return mPortForwardedSessions.get((int) id);
    }

    public ExecSessionHelper getExecSessionHelper() {
        return SessionManager.getInstance().execSessionHelper;
    }

    /**
     * -1 is the marker for a missing extra; onStartCommand skips the disconnect when it sees it.
     */
    protected long getExtraId(Intent intent) {
        return intent.getLongExtra(EXTRA_CONNECTION_ID_CLOSE, -1L);
    }

    public HostChainSession getHostChainSession(int id) {
        return mHostChainSessions.get(id, null);
    }

    public LibTermiusInfoActivityController getInfoActivityController() {
        return mInfoActivityController;
    }

    public FileSystemSession getLibTermiusSftpSession(long id) {
        return mLibTermiusSftpSessions.get((int) id);
    }

    public List<Integer> getPFRulesIds() {
        return SessionManager.getInstance().portForwardingSessionHelper.getPFRulesIds();
    }

    public List<Integer> getSftpSessionIds() {
        return SessionManager.getInstance().sftpSessionHelper.getSftpSessionIds();
    }

    public SnippetExecutionResult getSnippetExecutionResult(int id) {
        return mSnippetExecutionResults.get(id, null);
    }

    public SshAgentStorage getSshAgentStorage() {
        return mSshAgentStorage;
    }

    public SessionRecord getTerminalConnectionHolder(int sessionId) {
        return mTerminalSessions.get(sessionId, null);
    }

    /**
     * Null for unknown ids and for ids reserved by allocateTerminalSessionId whose session has not
     * been saved yet.
     */
    @Nullable
    public TerminalSession getTerminalSession(long id) {
        final SessionRecord record = mTerminalSessions.get((int) id);
        if (record != null && record.getTerminalSession() != null) {
            return record.getTerminalSession();
        } else {
            return null;
        }
    }

    public TerminalSessionHelper getTerminalSessionHelper() {
        return SessionManager.getInstance().terminalSessionHelper;
    }

    public List<Integer> getTerminalSessionIds() {
        return SessionManager.getInstance().terminalSessionHelper.getTerminalSessionIds();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A stop scheduled by an earlier onUnbind would otherwise end the service under the client
        // that is binding now.
        if (pendingStop != null) {
            mHandler.removeCallbacks(pendingStop);
            pendingStop = null;
            Logger.debug("SessionManager: SessionStorageService onBind cancel stop");
        }
        Logger.debug("SessionManager: SessionStorageService onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created with no explicit Looper, so it posts to the thread running onCreate, which for a
        // Service is the main thread; onUnbind relies on it for the delayed stop.
        mHandler = new Handler();

        Logger.debug("SessionManager: SessionStorageService onCreate()");

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mNotificationHelper = new NotificationHelper(this);

        initSshAgentStorage();

        // Registration is what lets startBackgroundTimer and stopBackgroundTimer receive IdHolder
        // and BackgroundTimerStopEvent posts.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs before disconnectAllSession, while the maps still hold their sessions, so the
        // destroy notification is built from the counts as they were.
        updateNotification(NotificationType.NOTIFICATION_DESTROY_SERVICE);

        disconnectAllSession();

        // The binder is cleared after sessions are disconnected, so disconnect work started above
        // can still reach this service through SessionManager.
        SessionManager.getInstance().clearSessionStorageServiceBinder();

        // Unregistering first means no new IdHolder event can start a timer after the one below is
        // cancelled.
        BusProvider.getInstance().unregister(this);

        // A timer still running would otherwise call disconnectAllSession from onFinish after the
        // service is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        if (mSshAgentStorage != null) {
            mSshAgentStorage.dispose();
            mSshAgentStorage = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Both actions carry the session id as a long extra and reuse disconnectSession: the
        // chosen-connection action closes a terminal session, the PF rule action a port forwarding
        // rule; intents without an action only log.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (ACTION_CLOSE_CHOSEN_CONNECTION.equals(intent.getAction())) {
                long extra = getExtraId(intent);
                if (extra != -1) {
                    disconnectSession(SessionType.Terminal, (int) extra);
                }
            } else if (ACTION_CLOSE_PF_RULE.equals(intent.getAction())) {
                long extra = getExtraId(intent);
                if (extra != -1) {
                    disconnectSession(SessionType.Background, (int) extra);
                }
            }
        }
        Logger.debug("SessionManager: SessionStorageService onStartCommand");
        // The system does not recreate the service on its own after killing it; it comes back only
        // through a new start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Without any sessions left, stop the service a little while after the last client unbinds.
        if (!isSessionsExisted()) {
            Logger.debug("SessionManager: SessionStorageService onUnbind pending stop");
            // Removing an earlier runnable keeps a single scheduled stop even when several clients
            // unbind in turn.
            if (pendingStop != null) {
                mHandler.removeCallbacks(pendingStop);
            }
            pendingStop = () -> {
                Logger.debug("SessionManager: SessionStorageService onUnbind stopSelf");
                stopSelf();
            };
            // Delay in milliseconds: a client that binds again within 10 s cancels the stop in
            // onBind.
            mHandler.postDelayed(pendingStop, 10000);
        }

        // Service.onUnbind returns false by default, in which case onRebind is not called for
        // later binds.
        return super.onUnbind(intent);
    }

    /**
     * Starts foreground with a neutral notification type; unlike
     * updateNotification(NotificationType) it leaves an existing notification in place when there
     * are no sessions.
     */
    public void openNotification() {
        boolean notificationsEnabled =
                mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true);

        if (notificationsEnabled && isSessionsExisted()) {
            startForeground(NotificationHelper.NOTIFICATION_ID,
                    mNotificationHelper.createNotification(NotificationType.NOTIFICATION_NONE,
                            mTerminalSessions.size(),
                            mLibTermiusSftpSessions.size(),
                            mPortForwardedSessions.size()));
        }
    }

    public void putSnippetExecutionResult(final int id, final SnippetExecutionResult result) {
        mSnippetExecutionResults.put(id, result);
    }

    @Override
    public void saveExecSession(long id, ExecSession session) {
        execSessions.put((int) id, session);
    }

    public void saveHostChainSession(long id, HostChainSession session) {
        mHostChainSessions.put((int) id, session);
    }

    @Override
    public void saveLibTermiusSftpSession(long id,
                                          final FileSystemSession fileSystemSession) {
        mLibTermiusSftpSessions.put((int) id, fileSystemSession);

        updateNotification(NotificationType.NOTIFICATION_START_SFTP_SESSION);
    }

    @Override
    public void savePFSession(long id, PortForwardingSession session) {
        mPortForwardedSessions.put((int) id, session);

        updateNotification(NotificationType.NOTIFICATION_START_PORT_FORWARDING);

        SessionManager.getInstance().portForwardingSessionHelper.notifyConnectionsChanged();
    }

    @Override
    public void saveTerminalSession(long id, TerminalSession terminalSession,
                                    boolean needToKeepAlive) {

        // Reuses the record created by allocateTerminalSessionId, keeping its ActiveConnection; a
        // fresh record is created only when the id was never allocated.
        SessionRecord holder = mTerminalSessions.get((int) id);
        if (holder == null) {
            holder = new SessionRecord();
            mTerminalSessions.put((int) id, holder);
        }
        holder.setTerminalSession(terminalSession);
        RaceLog.log(SessionManager.getInstance().getRaceLogger(), "SessionStorageService",
                String.format("put session id %d in %s", id,
                        SessionManager.getInstance().getSessionStorageServiceString()));

        // Sessions saved without keep-alive are stored but do not refresh the foreground
        // notification.
        if (needToKeepAlive) {
            updateNotification(NotificationType.NOTIFICATION_START_CONNECTION);
        }

        SessionManager.getInstance().terminalSessionHelper.notifyConnectionsChanged();
    }

    @Subscribe
    public void startBackgroundTimer(IdHolder idHolder) {

        // Negative ids are ignored; the id is otherwise used as the timer length in milliseconds.
        if (idHolder.id < 0) {
            return;
        }

        boolean connectionsExisted = mTerminalSessions.size() != 0
                || mPortForwardedSessions.size() != 0;

        // A timer is started only when no terminal or port forwarding session exists and none is
        // already running; later events are ignored until it fires or stopBackgroundTimer clears it.
        if (!connectionsExisted && mCountDownTimer == null) {
            // The id serves as both total length and tick interval, so onTick does nothing useful;
            // for an id of 30000, onFinish runs after 30 s, clears the field and disconnects all
            // sessions.
            mCountDownTimer = new CountDownTimer(idHolder.id, idHolder.id) {
                @Override
                public void onFinish() {
                    mCountDownTimer = null;
                    disconnectAllSession();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            };
            mCountDownTimer.start();
        } else {
            return;
        }
    }

    @Subscribe
    public void stopBackgroundTimer(BackgroundTimerStopEvent event) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Ids that were never allocated are ignored rather than creating a new record.
     */
    public void updateActiveConnection(int id, ActiveConnection connection) {
        SessionRecord record = mTerminalSessions.get(id);
        if (record != null) {
            record.setActiveConnection(connection);
            mTerminalSessions.put(id, record);
        }
    }

    /**
     * Refreshes the notification of a single terminal connection, looked up by session id; the
     * notification preference defaults to enabled when unset.
     */
    public void updateNotification(int id) {
        boolean notificationsEnabled =
                mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true);

        if (!notificationsEnabled) {
            return;
        }

        // With no terminal, SFTP or port forwarding session left, the notification and foreground
        // state are removed instead of refreshed.
        if (!isSessionsExisted()) {
            stopForeground(true);
            mNotificationHelper.cancelNotification();
            return;
        }
        // Ids with no record or no connection yet leave the notification unchanged.
        ActiveConnection activeConnection = getActiveConnection(id);
        if (activeConnection != null) {
            mNotificationHelper.updateConnectionNotification(activeConnection, id, activeConnection.getOsModelType());
        }
    }

    /**
     * Rebuilds the whole foreground notification from the current counts of the three session
     * maps, with the event type passed in; for example two terminals and one SFTP session give
     * counts 2, 1 and 0.
     */
    public void updateNotification(NotificationType notificationType) {
        boolean notificationsEnabled =
                mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true);

        if (!notificationsEnabled) {
            return;
        }

        if (!isSessionsExisted()) {
            stopForeground(true);
            mNotificationHelper.cancelNotification();
            return;
        }
        startForeground(NotificationHelper.NOTIFICATION_ID,
                mNotificationHelper.createNotification(notificationType,
                        mTerminalSessions.size(),
                        mLibTermiusSftpSessions.size(),
                        mPortForwardedSessions.size()));
    }

    /**
     * Local-only binder: clients in the same process call getService to reach this instance
     * directly.
     */
    public class SessionStorageServiceBinder extends Binder {
        public SessionStorageService getService() {
            return SessionStorageService.this;
        }
    }
}
