/*
 * Keeps one process-wide handle on a bound SessionStorageService and forwards session work to it:
 * creating and closing terminal, SFTP, port-forwarding, exec and host-chain sessions, and reading
 * their records back. bindService starts and binds the service; onServiceConnected stores the
 * binder's service, posts a connected event and runs any intent handlers queued while unbound.
 * onServiceDisconnected or clearSessionStorageServiceBinder drop the reference. While no service
 * is held, the forwarding methods do nothing, return null or return an empty list. Session ids
 * come from counters in shared preferences, so numbering carries across restarts.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.arch.lifecycle.Lifecycle;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.valmenex.terminal.logging.RaceLog;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.connection.SessionCallback;
import com.server.auditor.ssh.client.connection.sessions.SnippetExecutionResult;
import com.server.auditor.ssh.client.connection.sessions.SessionRecord;
import com.server.auditor.ssh.client.ssh.settings.KeepAliveSettings;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.server.auditor.ssh.client.utils.BusProvider;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that is also the ServiceConnection passed to Context.bindService, so binding callbacks
 * land on this same instance.
 */
public final class SessionManager implements ServiceConnection {

    private static final String TAG = "SessionManager";

    public static final String TERMINAL_SESSION_COUNTER_KEY = "terminal_session_counter";
    public static final String EXEC_SESSION_COUNTER_KEY = "exec_session_counter";

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected or
     * clearSessionStorageServiceBinder; null means no service is bound yet or it is gone.
     */
    @Nullable
    SessionStorageService mSessionStorageService;

    private static SessionManager sInstance;

    /**
     * Shared with terminalSessionHelper in the constructor and exposed through getRaceLogger, so
     * both append to the same buffer.
     */
    private StringBuilder sessionsRaceLogger = new StringBuilder();
    private StringBuilder mSessionManagerLogger = new StringBuilder();

    /**
     * Holds intent handlers that arrive before the service is bound; capacity 5, so a sixth put
     * blocks until a drain frees room.
     */
    private BlockingQueue<SshNavigationDrawerActivity.IntentHandler> mIntentHandlerBlockingQueue =
            new ArrayBlockingQueue<>(5);

    TerminalSessionHelper terminalSessionHelper = new TerminalSessionHelper();
    PortForwardingSessionHelper portForwardingSessionHelper = new PortForwardingSessionHelper();
    SftpSessionHelper sftpSessionHelper = new SftpSessionHelper();
    ExecSessionHelper execSessionHelper = new ExecSessionHelper();
    HostChainSessionHelper hostChainSessionHelper = new HostChainSessionHelper();

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private SessionManager() {
        terminalSessionHelper.setSessionsRaceLogger(sessionsRaceLogger);
    }

    /**
     * Created lazily on first call with no locking, so the first call is expected to come from a
     * single thread.
     */
    public static SessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new SessionManager();
        }
        return sInstance;
    }

    /**
     * Runs and removes handlers in FIFO order until the queue is empty; the callers hold this
     * object's lock, which stops two drains from interleaving.
     */
    private void performQueuedIntents() {
        while (!mIntentHandlerBlockingQueue.isEmpty()) {
            mIntentHandlerBlockingQueue.poll().handleIntent();
        }
    }

    public int allocateNextExecSessionId() {
        return allocateNextExecSessionId(null);
    }

    /**
     * The counter starts at -1 when unset, so the first id is 0; a stored 4 becomes 5, which is
     * saved and returned. A customId replaces only the returned value: with a stored 5 and
     * customId 42, 6 is saved and 42 returned, so the counter advances either way.
     */
    public int allocateNextExecSessionId(Integer customId) {
        synchronized (this) {
            int id;
            SharedPreferences preferences = AppComponent.getInstance().getPreferences();
            int counter = preferences.getInt(EXEC_SESSION_COUNTER_KEY, -1);
            counter++;
            // apply writes asynchronously; the synchronized block around read and write keeps two
            // callers from getting the same number within this process.
            preferences.edit().putInt(EXEC_SESSION_COUNTER_KEY, id = counter).apply();
            if (customId != null) {
                id = customId;
            }
            return id;
        }
    }

    /**
     * Convenience overload that always takes the next counter value as the id.
     */
    public int allocateNextTerminalSessionId(Connection connection) {
        return allocateNextTerminalSessionId(null, connection);
    }

    /**
     * Same counter scheme as exec ids but with its own preference key, so terminal and exec
     * numbering are independent.
     */
    public int allocateNextTerminalSessionId(Integer customId, Connection connection) {
        synchronized (this) {
            int id;
            SharedPreferences preferences = AppComponent.getInstance().getPreferences();
            int counter = preferences.getInt(TERMINAL_SESSION_COUNTER_KEY, -1);
            counter++;
            preferences.edit().putInt(TERMINAL_SESSION_COUNTER_KEY, id = counter).apply();
            if (customId != null) {
                id = customId;
            }

            // Registers an ActiveConnection under the chosen id only if the service is bound; when
            // unbound, the id is still consumed but nothing is recorded.
            ActiveConnection activeConnection = new ActiveConnection(connection);
            activeConnection.setId(id);
            if (mSessionStorageService != null) {
                mSessionStorageService.allocateTerminalSessionId(id, activeConnection);
            }
            // Logs the counter value, which differs from the returned id when a customId was
            // supplied.
            Timber.d("allocateNextTerminalSessionId for %s; return sessionId = %d", connection.getHost(), counter);
            return id;
        }
    }

    /**
     * Returns false without binding when given an activity already at least RESUMED, or when the
     * system throws IllegalStateException; true means a bind request was sent, not that the
     * service is connected yet.
     */
    public boolean bindService(Context context) {
        try {
            // An activity that is already resumed is not bound here
            if (context instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) context;
                Lifecycle.State currentState = activity.getLifecycle().getCurrentState();
                if (currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    return false;
                }
            }
            if (mSessionStorageService == null) {
                // startService before binding lets the service outlive the bind; flag 0 on
                // bindService means binding alone would not create it.
                context.startService(new Intent(context, SessionStorageService.class));
                context.bindService(new Intent(context, SessionStorageService.class), this, 0);
            } else {
                context.bindService(new Intent(context, SessionStorageService.class), this, 0);
            }
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    /**
     * Drops the reference without calling unbindService; unbindService later checks this field and
     * then does nothing.
     */
    public void clearSessionStorageServiceBinder() {
        Timber.d("clearSessionStorageServiceBinder");
        mSessionStorageService = null;
    }

    public void closeHostChainSession(int sessionId) {
        // Copying the field to a local gives one read, so the null check and the call see the same
        // object even if a disconnect clears the field in between; the other forwarding methods
        // follow this pattern.
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.closeHostChainSession(sessionId);
        }
    }

    /**
     * Silently ignored while the service is unbound; the callback is never invoked in that case.
     */
    public void connectExecSession(Connection connection,
                                   ExecCommand execCommand,
                                   SessionCallback execSessionCallback,
                                   KeepAliveSettings keepAliveSettings,
                                   boolean replaceShell) {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.createExecSession(
                    connection,
                    execCommand,
                    execSessionCallback,
                    keepAliveSettings,
                    replaceShell);
        }
    }

    public void connectHostChainSession(List<Host> hostChain,
                                        LibTermiusInfoActivityController.InfoActivityRequest infoActivityRequest) {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.createHostChainSession(hostChain, infoActivityRequest);
        }
    }

    /**
     * connectionId is passed through unchanged; the rule itself is keyed by its id in
     * getPFSessionById and disconnectPFSession.
     */
    public void connectPFSession(Connection connection, IPFRule pfRule, long connectionId) {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.createPortForwardingSession(connection, pfRule, connectionId);
        }
    }

    /**
     * Unlike connectTerminalSession, the session id here comes from the caller and is not
     * allocated by this class.
     */
    public void connectSftpSession(Connection connection, int sessionId, SessionCallback sftpSessionCallback) {
        Timber.d("--- start connect sftp session");
        RaceLog.log(mSessionManagerLogger, TAG, "connectSftpSession");
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.createSftpSession(connection, sessionId, sftpSessionCallback);
        }
    }

    public void connectTerminalSession(Connection connection,
                                       TerminalSettings terminalSettings,
                                       int sessionId,
                                       SessionCallback terminalSessionCallback,
                                       boolean isTemplateHost,
                                       boolean isDraftHost) {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.createTerminalSession(
                    connection, terminalSettings, sessionId,
                    terminalSessionCallback, isTemplateHost, isDraftHost);
        }
    }

    /**
     * Forwards to a distinct service call from disconnectAllSessions, although both write the same
     * race-log tag.
     */
    public void disconnectAllRemoteSessions() {
        RaceLog.log(mSessionManagerLogger, TAG, "disconnectAllSessions");
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.disconnectAllRemoteSessions();
        }
    }

    public void disconnectAllSessions() {
        RaceLog.log(mSessionManagerLogger, TAG, "disconnectAllSessions");
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.disconnectAllSession();
        }
    }

    public void disconnectAllSftpSessions() {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.disconnectAllSftpSessions();
        }
    }

    public void disconnectAllTerminalSessions() {
        RaceLog.log(mSessionManagerLogger, TAG, "disconnectAllTerminalSessions");
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.disconnectAllTerminalSessions();
        }
    }

    public void disconnectPFSession(long pfRuleId) {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.disconnectPFRule(pfRuleId);
        }
    }

    /**
     * isSharedSession is forwarded as is; how it changes the disconnect is decided by the service.
     */
    public void disconnectSftpSession(long sftpSessionId, boolean isSharedSession) {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.disconnectSftpSession(sftpSessionId, isSharedSession);
        }
    }

    public void disconnectTerminalSession(int terminalSessionId, boolean isSharedSession) {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.disconnectTerminalSession(terminalSessionId, isSharedSession);
        }
    }

    /**
     * Overload that finds the terminal session by its Connection instead of by numeric id.
     */
    public void disconnectTerminalSession(Connection connection) {
        RaceLog.log(mSessionManagerLogger, TAG, "removeTerminalSession");
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.disconnectTerminalSession(connection);
        }
    }

    /**
     * Always queues first; if the service is already bound the queue is drained at once, otherwise
     * onServiceConnected drains it later, so handlers run in arrival order in both cases.
     */
    public void enqueueIntentHandler(SshNavigationDrawerActivity.IntentHandler intentHandler) {
        if (mIntentHandlerBlockingQueue == null) {
            mIntentHandlerBlockingQueue = new ArrayBlockingQueue<>(5);
        }
        try {
            // Blocks the calling thread while five handlers are already waiting; an interrupt is
            // only printed, and that handler is dropped.
            mIntentHandlerBlockingQueue.put(intentHandler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Shares the lock with the synchronized onServiceConnected, so a handler queued during
        // connection is run by one of the two drains and not skipped.
        synchronized (this) {
            if (mSessionStorageService != null) {
                performQueuedIntents();
            }
        }
    }

    /**
     * Logs an error when unbound and returns null, so callers must handle null.
     */
    public ActiveConnection getActiveConnection(int id) {
        if (mSessionStorageService == null)
            Timber.e("getTerminalSession() and mSessionStorageService = null");
        SessionStorageService service = mSessionStorageService;
        return service != null ? service.getActiveConnection(id) : null;
    }

    /**
     * Returns an empty CopyOnWriteArrayList when unbound, so callers can iterate without a null
     * check.
     */
    public synchronized List<ActiveConnection> getActiveTerminalConnection() {
        if (mSessionStorageService != null) {
            return mSessionStorageService.getActiveTerminalConnection();
        } else {
            Timber.e("getActiveTerminalConnection() and mSessionStorageService  = null");
            return new CopyOnWriteArrayList<>();
        }
    }

    public FileSystemSession getLibTermiusSftpSession(int sessionId) {
        SessionStorageService service = mSessionStorageService;
        return service != null ? service.getLibTermiusSftpSession(sessionId) : null;
    }

    /**
     * Looks the port-forwarding session up by rule id through the service's background-session
     * map; null when unbound or absent.
     */
    public PortForwardingSession getPFSessionById(long pfRuleId) {
        SessionStorageService service = mSessionStorageService;
        return service != null ? service.getBackgroundSession(pfRuleId) : null;
    }

    /**
     * Empty fresh list when unbound; the same holds for getSFTPSessionIds and
     * getTerminalSessionIds.
     */
    public List<Integer> getPFSessionsIds() {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            return service.getPFRulesIds();
        } else {
            return new ArrayList<>();
        }
    }

    public StringBuilder getRaceLogger() {
        return sessionsRaceLogger;
    }

    public List<Integer> getSFTPSessionIds() {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            return service.getSftpSessionIds();
        } else {
            return new ArrayList<>();
        }
    }

    public StringBuilder getSessionManagerLogger() {
        return mSessionManagerLogger;
    }

    /**
     * Meant for diagnostics; returns a fixed message when no service is held.
     */
    public String getSessionStorageServiceString() {
        SessionStorageService service = mSessionStorageService;
        return service != null ? service.toString() : "SessionStorageService is null";
    }

    public SnippetExecutionResult getSnippetExecutionResult(int id) {
        SessionStorageService service = mSessionStorageService;
        return service != null ? service.getSnippetExecutionResult(id) : null;
    }

    /**
     * Same null handling as getActiveConnection: an error log and a null result when unbound.
     */
    public SessionRecord getTerminalConnectionHolder(int id) {
        if (mSessionStorageService == null) {
            Timber.e("getTerminalSession() and mSessionStorageService = null");
        }
        SessionStorageService service = mSessionStorageService;
        return service != null ? service.getTerminalConnectionHolder(id) : null;
    }

    public TerminalSession getTerminalSession(int id) {
        if (mSessionStorageService == null)
            Timber.e("getTerminalSession() and mSessionStorageService = null");
        SessionStorageService service = mSessionStorageService;
        return service != null ? service.getTerminalSession(id) : null;
    }

    public List<Integer> getTerminalSessionIds() {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            return service.getTerminalSessionIds();
        } else {
            // Records the unbound case in the manager's race log so empty results can be told
            // apart from sessions that really do not exist.
            RaceLog.log(mSessionManagerLogger, TAG, "getTerminalSessionIDs returns new ArrayList()");
            return new ArrayList<>();
        }
    }

    public boolean isSessionStorageServiceNull() {
        return mSessionStorageService == null;
    }

    /**
     * Synchronized so the drain below cannot overlap the one in enqueueIntentHandler.
     */
    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        RaceLog.log(mSessionManagerLogger, TAG, "onServiceConnected");
        // The cast assumes the binder comes from SessionStorageService in this process; any other
        // binder type throws ClassCastException.
        SessionStorageService.SessionStorageServiceBinder binder = (SessionStorageService.SessionStorageServiceBinder) service;
        mSessionStorageService = binder.getService();

        // Called right after the reference is stored, so a stop the service had scheduled is
        // cancelled once a client is attached again.
        mSessionStorageService.cancelPendingStop();

        // Posted before the queued handlers run, so bus subscribers see the connected service
        // before those handlers execute.
        BusProvider.getInstance().post(new OnSessionStorageServiceConnectedEvent());

        performQueuedIntents();
    }

    /**
     * Called by the system when the service process dies, not on a normal unbind; forwarding calls
     * become no-ops until the next connect.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        RaceLog.log(mSessionManagerLogger, TAG, "onServiceDisconnected");
        mSessionStorageService = null;
    }

    /**
     * Stores the result in the service so that getSnippetExecutionResult can return it later by
     * the same id; dropped while unbound.
     */
    public void putSnippetExecutionResult(int id, SnippetExecutionResult executionResult) {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.putSnippetExecutionResult(id, executionResult);
        }
    }

    /**
     * Only asks the service to show its notification; nothing happens when unbound.
     */
    public void startForeground() {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.openNotification();
        }
    }

    public void stopForeground() {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.closeNotification();
        }
    }

    /**
     * Skips unbinding when no service is held, so calling it twice, or after
     * clearSessionStorageServiceBinder, does not reach Context.unbindService.
     */
    public void unbindService(Context context) {
        if (mSessionStorageService != null) {
            RaceLog.log(mSessionManagerLogger, TAG, "unbindService");
            context.unbindService(this);
        }
    }

    public void updateActiveConnection(int id, ActiveConnection connection) {
        SessionStorageService service = mSessionStorageService;
        if (service != null) {
            service.updateActiveConnection(id, connection);
        }
    }

    /**
     * The id is forwarded unchanged to the service's notification update; nothing happens while
     * unbound.
     */
    public void updateNotification(int connectionId){
        SessionStorageService service = mSessionStorageService;
        if(service != null)
               service.updateNotification(connectionId);
    }

    /**
     * Marker event with no fields, posted on the bus each time a service binder is received.
     */
    public class OnSessionStorageServiceConnectedEvent {
    }
}
