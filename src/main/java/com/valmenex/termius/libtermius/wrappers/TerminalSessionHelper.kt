/*
 * Creates, connects, tracks and tears down terminal sessions (SSH, Mosh, local shell and Telnet),
 * all kept in the id-keyed mTerminalSessions collection of the session storage service reached
 * through SessionManager. createTerminalSession picks a transport creator from the connection type
 * and may instead ask the user for a connection type, host chain, identity or passphrase. Each
 * answer comes back through the SshOptions result listener, which calls createTerminalSession
 * again. For Mosh, a server command first runs over an exec session and its reply builds the Mosh
 * creator. Every path ends in connectLibTermiusTerminalSession, whose state listener drives
 * notifications, history and removal through removeTerminalSession and deleteTerminalSession.
 */
package com.valmenex.termius.libtermius.wrappers

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Pair
import com.valmenex.terminal.colors.ColorSchemes
import com.valmenex.terminal.logging.RaceLog
import com.valmenex.terminal.session.TerminalSession
import com.valmenex.terminal.session.core.listener.state.SessionStateListener
import com.valmenex.terminal.session.core.types.SessionType
import com.valmenex.terminal.transport.base.TerminalTransport
import com.valmenex.terminal.transport.base.TransportLogger
import com.valmenex.terminal.transport.stub.types.TerminalType
import com.valmenex.terminal.transport.stub.types.TransportType
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport
import com.valmenex.terminal.transport.ssh.callbacks.ResultCallback
import com.valmenex.termius.libtermius.Keygen
import com.valmenex.termius.libtermius.ProxyOptions
import com.valmenex.termius.libtermius.PtyOptions
import com.valmenex.termius.libtermius.SshAgentPromptRequest
import com.valmenex.termius.libtermius.wrappers.arch.StartMoshExecCommand
import com.valmenex.termius.libtermius.wrappers.options.AgentOptions
import com.valmenex.termius.libtermius.wrappers.options.SshOptions
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponent as SAFactory
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.AppSettings as TermiusStorage
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent
import com.server.auditor.ssh.client.models.ActiveConnection
import com.server.auditor.ssh.client.models.Identity
import com.server.auditor.ssh.client.models.connections.Connection
import com.server.auditor.ssh.client.models.connections.ConnectionType
import com.server.auditor.ssh.client.models.properties.LocalProperties
import com.server.auditor.ssh.client.models.properties.SshProperties
import com.server.auditor.ssh.client.models.proxy.ProxyType
import com.server.auditor.ssh.client.e.OsIconDrawableFactory
import com.server.auditor.ssh.client.connection.SessionCallback
import com.server.auditor.ssh.client.sessions.events.SessionConnectedEvent
import com.server.auditor.ssh.client.connection.events.SessionConnectionInfo
import com.server.auditor.ssh.client.connection.events.TerminalRef
import com.server.auditor.ssh.client.connection.events.TextHolder
import com.server.auditor.ssh.client.connection.sessions.SessionRecord
import com.server.auditor.ssh.client.connection.sessions.SessionSaver
import com.server.auditor.ssh.client.session.storage.notification.NotificationType
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator
import com.server.auditor.ssh.client.ssh.session.terminal.TerminalSessionFactory
import com.server.auditor.ssh.client.ssh.session.local.LocalSessionFactory
import com.server.auditor.ssh.client.ssh.session.mosh.MoshDefaultSessionFactory
import com.server.auditor.ssh.client.ssh.session.mosh.MoshSessionFactory
import com.server.auditor.ssh.client.ssh.session.telnet.TelnetSessionFactory
import com.server.auditor.ssh.client.ssh.settings.KeepAliveSettings
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionSaveTask
import com.server.auditor.ssh.client.utils.BusProvider as EventBus
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager
import timber.log.Timber

/**
 * The helper holds no session map of its own. Every method reads
 * SessionManager.getInstance().mSessionStorageService, and most of them do nothing, or return an
 * empty list, while that service is null.
 */
class TerminalSessionHelper internal constructor() : SessionHelper<SessionRecord>() {
    /**
     * It is lateinit, so setSessionsRaceLogger must be called before any RaceLog.log call in the
     * connect callbacks or in deleteTerminalSession. Otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sessionsRaceLogger: StringBuilder

    /**
     * Keeps the caller's builder by reference, and every later RaceLog.log call in this helper
     * receives that same instance.
     */
    fun setSessionsRaceLogger(sessionsRaceLogger: StringBuilder) {
        this.sessionsRaceLogger = sessionsRaceLogger
    }

    private var lastConnectionId = -1

    /**
     * Runs in this order: optional log forwarding, back buffer size, the state listener, and
     * connect() last. The listener is therefore in place before the connection can raise any state
     * callback. The parameters, id, callback and options are captured by every callback below, so
     * they stay tied to this one session id.
     */
    private fun connectLibTermiusTerminalSession(parameters: TerminalSettings, id: Int, callback: SessionCallback, showLogs: Boolean, options: SshOptions, session: TerminalSession) {
        if (showLogs) {
            session.sessionLogger.setListener(object : TransportLogger.LogLineListener {
                override fun onLogLineReceived(logLine: Pair<Int, String>) {
                    // Only the text half (second) of the log pair is forwarded and the Int is
                    // dropped. A new main-looper Handler makes the TextHolder event go out on the
                    // main thread, whichever thread delivered the line.
                    Handler(Looper.getMainLooper()).post { EventBus.getInstance().post(TextHolder(logLine.second)) }
                }
            })
        }
        session.emulator.setBackBufferSize(parameters.backBufferSize)
        session.setOnSessionStateChangedListener(object : SessionStateListener {
            override fun onConnect() {
                // When no active connection is stored for this id, onConnect does nothing at all.
                // No callback or event fires.
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)
                if (activeConnection != null) {
                    // Status becomes success as soon as the transport connects, before the options
                    // listener below runs. A later onDisconnect therefore no longer reports
                    // "Canceled by user".
                    activeConnection.connectionStatus = ConnectionStatus.success
                    // Registers a listener on options. The notification, callback and bus events
                    // below wait until options invokes it, not merely until the transport
                    // connects.
                    options.setConnectListener(object : SshOptions.LibTermiusConnectListener {
                        override fun onConnect() {
                            // The listener unregisters itself first, so only its first invocation
                            // does the work.
                            options.setConnectListener(null)
                            // If the record for this id was removed in the meantime, for example
                            // by a disconnect that won the race, only a warning is logged. The
                            // success callback and the events are skipped.
                            if (SessionManager.getInstance().getTerminalSession(id) != null) {
                                RaceLog.log(sessionsRaceLogger, TAG, java.lang.String.format("onConnect session id %d", id))
                                // Chooses the notification icon. A host found in the hosts
                                // database supplies its own osModelType. A local connection with
                                // no such host record falls back to the Android icon, whether or
                                // not it has a hostId.
                                if (activeConnection.hostId != null) {
                                    val adapter = SAFactory.getInstance().hostsDBAdapter
                                    val hostId = activeConnection.hostId
                                    val itemByLocalId = adapter.getItemByLocalId(hostId!!)
                                    if (session.isConnected && itemByLocalId != null) {
                                        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                                        if (sessionStorageService != null) {
                                            val notificationHelper = sessionStorageService.mNotificationHelper
                                            notificationHelper?.notifyConnectionOpened(activeConnection, id, itemByLocalId.osModelType)
                                        }
                                    } else if (session.isConnected && activeConnection.type == ConnectionType.local) {
                                        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                                        if (sessionStorageService != null) {
                                            val notificationHelper = sessionStorageService.mNotificationHelper
                                            notificationHelper?.notifyConnectionOpened(activeConnection, id, OsIconDrawableFactory.OsType.android)
                                        }
                                    }
                                } else if (session.isConnected && activeConnection.type == ConnectionType.local) {
                                    val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                                    if (sessionStorageService != null) {
                                        val notificationHelper = sessionStorageService.mNotificationHelper
                                        notificationHelper?.notifyConnectionOpened(activeConnection, id, OsIconDrawableFactory.OsType.android)
                                    }
                                }
                                // The caller's callback runs before the two bus events.
                                // Subscribers to SessionConnectedEvent can therefore expect
                                // onSessionConnected to have already happened.
                                callback.onSessionConnected(session)
                                RaceLog.log(sessionsRaceLogger, TAG, java.lang.String.format("after start session id %d", id))
                                EventBus.getInstance().post(SessionConnectedEvent())
                                EventBus.getInstance().post(SessionConnectionInfo(SessionType.Terminal, activeConnection, session, id))
                            } else {
                                Timber.w("DisconnectRace useless onConnect call")
                            }
                        }
                    })
                    // options.onSuccess() is called only for ssh, local and telnet connection
                    // types. For any other type, the listener registered above stays pending after
                    // this call.
                    if (activeConnection.type == ConnectionType.ssh || activeConnection.type == ConnectionType.local || activeConnection.type == ConnectionType.telnet) {
                        options.onSuccess()
                    }
                }
            }

            // The callback hears about the disconnect first. The active connection is then read
            // while the record for this id is still stored, because removeTerminalSession deletes
            // it on the next line.
            override fun onDisconnect() {
                callback.onSessionDisconnected(session)
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)
                removeTerminalSession(id, true)
                // A session reached through a host chain also closes the chain session that
                // carried it.
                if (activeConnection != null && activeConnection.safeSshProperties.hostChainSessionId != null) {
                    SessionManager.getInstance().closeHostChainSession(activeConnection.safeSshProperties.hostChainSessionId)
                }
                // A disconnect that comes while the status is still connecting counts as a
                // cancellation, and options gets onFailed("Canceled by user").
                if (activeConnection != null && activeConnection.connectionStatus == ConnectionStatus.connecting) {
                    options.onFailed("Canceled by user")
                }
            }

            // The exception argument is not read. The session logger's accumulated text serves as
            // both the options failure message and the stored errorMessage. The record is then
            // removed with a closed notification, and the callback gets failure code 0.
            override fun onFailed(e: Exception) {
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)
                if (activeConnection != null) {
                    if (activeConnection.type == ConnectionType.ssh || activeConnection.type == ConnectionType.local || activeConnection.type == ConnectionType.telnet) {
                        options.onFailed(session.sessionLogger.text)
                    }
                    activeConnection.connectionStatus = ConnectionStatus.failed
                    activeConnection.errorMessage = session.sessionLogger.text
                }
                removeTerminalSession(id, true)
                callback.onSessionConnectFailed(0)
            }

            // Does nothing for connections set to use Mosh. For others it stores the detected OS
            // type. Telnet and Mosh transports stop there. Otherwise the open notification is
            // refreshed with the new icon, the OS type is saved to the host record locally and
            // through the API adapter, and the parsed shell history is stored and saved.
            override fun onMetadataUpdate() {
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)
                if (activeConnection != null) {
                    val safeSshProperties = activeConnection.safeSshProperties
                    if (!safeSshProperties.isUseMosh) {
                        activeConnection.osModelType = OsIconDrawableFactory.getOsModelType(session.osType)
                        if (session.transportType == TransportType.Telnet || session.transportType == TransportType.MOSH) {
                            return
                        }
                        val osType = session.osType
                        if (session.isConnected) {
                            val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                            if (sessionStorageService != null) {
                                val notificationHelper = sessionStorageService.mNotificationHelper
                                notificationHelper?.notifyConnectionOpened(activeConnection, id, OsIconDrawableFactory.getOsModelType(osType))
                            }
                        }
                        if (activeConnection.hostId != null) {
                            val adapter = SAFactory.getInstance().hostsDBAdapter
                            val hostId = activeConnection.hostId
                            // The Elvis return leaves the whole callback. When the host row is
                            // missing, historyCommands is not copied and the completion save below
                            // does not run either.
                            val itemByLocalId = adapter.getItemByLocalId(hostId!!) ?: return
                            itemByLocalId.osModelType = OsIconDrawableFactory.getOsModelType(session.osType)
                            SAFactory.getInstance().hostsApiAdapter.putItem(itemByLocalId)
                        }
                        // The session's history commands are copied onto the active connection. A
                        // CompletionSaveTask on a new Thread then receives them, so the caller's
                        // thread does not run that save.
                        activeConnection.historyCommands = session.historyCommands

                        Thread(CompletionSaveTask(session.historyCommands)).start()
                    }
                }
            }

            // onPause and onResume post the same OnPauseResumeMoshEvent, which carries no flag.
            // Subscribers cannot tell a pause from a resume by the event alone.
            override fun onPause() {
                session.setEnabled(true)
                EventBus.getInstance().post(MoshClientSessionTransport.OnPauseResumeMoshEvent())
            }

            override fun onResume() {
                session.setEnabled(false)
                EventBus.getInstance().post(MoshClientSessionTransport.OnPauseResumeMoshEvent())
            }
        })
        // Starts the connection only after every listener above is attached.
        session.connect()
    }

    /**
     * Writes a LastConnectionDbModel built from the connection into the history database, then
     * saves the app settings.
     */
    private fun createHistoryRecord(connection: ActiveConnection?) {
        val c = SAFactory.getInstance()
        c.historyDBAdapter.postItem(LastConnectionDbModel(connection))
        TermiusStorage.getInstance().saveSettings()
    }

    /**
     * Builds and connects the Mosh terminal. It is reached from the main-looper post in
     * execStartMoshServer once the server has replied with port and key. The parameters argument
     * must be non-null, or the !! throws before any factory exists.
     */
    fun createMoshTerminalSession(creator: SessionCreator<TerminalTransport>?, id: Int, parameters: TerminalSettings?,
                                  connection: Connection, options: SshOptions, callback: SessionCallback, showLogs: Boolean) {
        var factory = TerminalSessionFactory(id.toLong(),
                SessionManager.getInstance().mSessionStorageService as SessionSaver?,
                parameters!!.columns, parameters.rows,
                parameters.width, parameters.height,
                ColorSchemes.getColorScheme(parameters.colorScheme),
                creator)

        factory.setTitle(if (TextUtils.isEmpty(connection.charset)) "UTF-8" else connection.charset)
        // Emulation names are lowercased before the lookup, so "XTERM" from settings is looked up
        // as "xterm".
        factory.setSessionType(TerminalType.fromValue(parameters.emulation.toLowerCase()))
        factory.setScrollbackSize(parameters.fontSize)
        factory.setPersistent(true)
        var session: TerminalSession? = null
        // Any exception from create() is caught. For SSH connections, options gets the localized
        // creation-failure text, and the callback always gets onSessionConnectFailed(0).
        try {
            session = factory.create()
        } catch (e: Exception) {
            e.printStackTrace()
            if (connection.type == ConnectionType.ssh) {
                options.onFailed(TermiusApplication.getContext()
                        .getString(R.string.failed_on_create_terminal_session))
            }
            callback.onSessionConnectFailed(0)
        }
        // A failed creation leaves session null, so no listener is attached and no connect is
        // attempted.
        if (session != null)
            connectLibTermiusTerminalSession(parameters, id, callback, showLogs, options, session!!)
    }

    /**
     * Builds the terminal for the ssh, local and telnet paths of createTerminalSession, with the
     * creator chosen there. Apart from that creator, the construction matches
     * createMoshTerminalSession: same size, colour scheme, session type and failure handling. The
     * parameters argument must be non-null.
     */
    private fun createSshShellTerminalSession(creator: SessionCreator<TerminalTransport>?,
                                              id: Int, parameters: TerminalSettings?, connection: Connection,
                                              options: SshOptions, callback: SessionCallback, showLogs: Boolean) {
        var factory = TerminalSessionFactory(id.toLong(),
                SessionManager.getInstance().mSessionStorageService as SessionSaver?,
                parameters!!.columns, parameters.rows,
                parameters.width, parameters.height,
                ColorSchemes.getColorScheme(parameters.colorScheme), creator)
        factory.setTitle(if (TextUtils.isEmpty(connection.charset)) "UTF-8" else connection.charset)
        factory.setSessionType(TerminalType.fromValue(parameters.emulation.toLowerCase()))
        factory.setScrollbackSize(parameters.fontSize)
        factory.setPersistent(true)
        var session: TerminalSession? = null
        try {
            session = factory.create()
        } catch (e: Exception) {
            e.printStackTrace()
            if (connection.type == ConnectionType.ssh) {
                options.onFailed(TermiusApplication.getContext()
                        .getString(R.string.failed_on_create_terminal_session))
            }
            callback.onSessionConnectFailed(0)
        }
        if (session != null) connectLibTermiusTerminalSession(parameters, id, callback, showLogs, options, session!!)
    }

    /**
     * Removes only the stored record for id. It does not touch the TerminalSession itself. The
     * boolean decides whether the connection-closed notification is refreshed.
     * notifyConnectionsChanged runs even when the storage service is null.
     */
    private fun deleteTerminalSession(i: Int, z: Boolean) {
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
        if (sessionStorageService != null) {
            sessionStorageService.mTerminalSessions.delete(i)
            RaceLog.log(sessionsRaceLogger, TAG, java
                    .lang.String.format("delete session id %d in %s", i, SessionManager.getInstance().sessionStorageServiceString))
            if (z) sessionStorageService.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED)
        }
        notifyConnectionsChanged()
    }

    /**
     * Starts a Mosh server over an SSH exec session and reads its one-line reply. Example: "MOSH
     * CONNECT 60001 KEY" splits into 4 tokens, so port "60001" (index 2) and key "KEY" (index 3)
     * build a MoshSessionFactory for the same host. A null or empty reply, or a token count other
     * than 4, fails the attempt.
     */
    private fun execStartMoshServer(connection: Connection, parameters: TerminalSettings?, id: Int, callback: SessionCallback,
                                    isShowConnectionLogs: Boolean, options: SshOptions) {
        // A non-empty server command stored on the host wins. Otherwise
        // MOSH_SERVER_COMMAND_DEFAULT is used.
        val moshServerCommand = if (!TextUtils.isEmpty(connection.safeSshProperties.moshServerCommand)) connection.safeSshProperties.moshServerCommand else MOSH_SERVER_COMMAND_DEFAULT
        val command = StartMoshExecCommand(moshServerCommand, true, object : ResultCallback {
            override fun onResult(result: String?): Boolean {
                if (!TextUtils.isEmpty(result)) {
                    // trim with it <= ' ' strips spaces and control characters at both ends. split
                    // on \s+ treats any run of whitespace as one separator, and dropLastWhile
                    // discards trailing empty tokens before the count check.
                    val tokens = result!!.trim { it <= ' ' }.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (tokens.size == 4) {
                        val port = tokens[2]
                        val key = tokens[3]
                        // Session creation is posted to the main looper, whichever thread delivers
                        // onResult. Returning true below therefore only means the reply was
                        // accepted, not that the terminal exists yet.
                        Handler(Looper.getMainLooper())
                                .post {
                                    // A null or empty host charset falls back to "UTF-8" before
                                    // the Mosh creator is built.
                                    var charset = connection.safeSshProperties.charset
                                    if (charset != null) {
                                        if (charset.isEmpty()) {
                                            charset = "UTF-8"
                                        }
                                        charset = charset ?: "UTF-8"
                                    } else {
                                        charset = "UTF-8"
                                    }

                                    val creator: SessionCreator<TerminalTransport> = MoshSessionFactory(connection.host, port, key, charset!!)
                                    createMoshTerminalSession(creator, id, parameters, connection, options, callback, isShowConnectionLogs)
                                }
                        return true
                    }
                }
                // Failure path: the record is removed without refreshing the closed notification
                // (false), and options gets the localized Mosh server error.
                removeTerminalSession(id, false)
                options.onFailed(SAFactory.getInstance().context.getString(R.string.mosh_server_error))

                return false
            }
        })

        // The command object carries the ResultCallback above, so the reply parsing runs for the
        // exec session created here. The settings are passed on as KeepAliveSettings.
        SessionManager.getInstance().execSessionHelper.createExecSession(connection, command, id, null, parameters as KeepAliveSettings?, isShowConnectionLogs)

        val i = parameters

        val creator: SessionCreator<TerminalTransport> = MoshDefaultSessionFactory()
        val factory = TerminalSessionFactory(id.toLong(),
                SessionManager.getInstance().mSessionStorageService as SessionSaver?,
                i!!.columns, i.rows,
                i.width, i.height,
                ColorSchemes.getColorScheme(i.colorScheme),
                creator)
        factory.setSessionType(TerminalType.fromValue(i.emulation.toLowerCase()))
        factory.setScrollbackSize(i.fontSize)
        try {
            factory.create()
        } catch (e: Exception) {
        }

    }

    /**
     * Parses the host's environment variables from a JSON object string. For example, {"LANG":"C"}
     * gives LANG=C. Malformed JSON is swallowed, and a null result becomes an empty HashMap, so
     * callers always get a map.
     */
    private fun getEnvVariablesMap(properties: SshProperties): Map<String, String> {
        // An anonymous TypeToken subclass keeps the Map<String, String> type that erasure would
        // otherwise lose, so Gson builds string values.
        val mapType = object : TypeToken<Map<String, String>>() {}.type
        val environmentVariables = properties.environmentVariables
        var envVariablesMap: Map<String, String>? = null
        try {
            envVariablesMap = Gson().fromJson(environmentVariables, mapType)
        } catch (ignored: JsonSyntaxException) {
        }
        if (envVariablesMap == null) {
            envVariablesMap = HashMap()
        }
        return envVariablesMap
    }

    /**
     * Disconnects every stored session except local ones and those set to use Mosh. It then drops
     * their records, refreshes the closed notification once and posts a single history update. Any
     * exception is printed and swallowed, which can leave a partial result.
     */
    fun closeAllRemoteTerminalSessions() {
        try {
            val sessionStorageService = SessionManager.getInstance().mSessionStorageService
            if (sessionStorageService != null && sessionStorageService.mTerminalSessions.size() != 0) {
                val sessionsToRemove = ArrayList<Int>(sessionStorageService.mTerminalSessions.size())
                // Keys are copied up front because each disconnect can delete records and shift
                // the collection's indexes during the loop.
                val ids = IntArray(sessionStorageService.mTerminalSessions.size()) { sessionStorageService.mTerminalSessions.keyAt(it) }
                for (sessionId in ids) {
                    // An id whose record has already been removed by an earlier disconnect in this
                    // loop is skipped.
                    val sessionRecord = sessionStorageService.mTerminalSessions[sessionId] ?: continue
                    val connection = sessionRecord.activeConnection
                    if (connection != null && connection.type != ConnectionType.local && !connection.safeSshProperties.isUseMosh) {
                        disconnectTerminalSession(sessionId, true)
                        sessionsToRemove.add(sessionId)
                    }
                }
                for (id in sessionsToRemove) {
                    // Removes the record explicitly. For a live session, disconnectTerminalSession
                    // only calls disconnect(), and its own removal waits for the onDisconnect
                    // callback.
                    sessionStorageService.mTerminalSessions.remove(id)
                }
                sessionStorageService.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED)
                notifyConnectionsChanged()
                EventBus.getInstance().post(HistoryUpdatedEvent())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removeAllTerminalSessions() {
        RaceLog.log(sessionsRaceLogger, TAG, java.lang.String.format("clear sessions list"))
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
        sessionStorageService?.mTerminalSessions?.clear()
        if (sessionStorageService != null) sessionStorageService.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED)
        notifyConnectionsChanged()
    }

    /**
     * Unlike closeAllRemoteTerminalSessions, this includes local and Mosh sessions. Records are
     * not removed here; removal comes from each disconnect path. The history event and history
     * upload start once, after the loop.
     */
    fun disconnectAllTerminalSessions() {
        try {
            val sessionStorageService = SessionManager.getInstance().mSessionStorageService
            if (sessionStorageService != null && sessionStorageService.mTerminalSessions.size() != 0) {
                // the ids are taken first, as each disconnect may remove its session from the list
                val ids = IntArray(sessionStorageService.mTerminalSessions.size()) { sessionStorageService.mTerminalSessions.keyAt(it) }
                for (id in ids) {
                    disconnectTerminalSession(id, true)
                }
                EventBus.getInstance().post(HistoryUpdatedEvent())
                val c = SAFactory.getInstance()
                c.historySender.startHistorySend()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Has two paths. A live session only gets disconnect(), and its cleanup comes later from
     * onDisconnect, which always passes true rather than removeSession. If disconnect() throws,
     * removeTerminalSession runs at once with removeSession. A record without a session gets the
     * same cleanup done inline. An unknown id does nothing.
     */
    fun disconnectTerminalSession(id: Int, removeSession: Boolean) {
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
        if (sessionStorageService != null) {
            val sessionRecord = sessionStorageService.mTerminalSessions[id]
            if (sessionRecord != null) {
                val currentSession = sessionRecord.terminalSession
                val connection = sessionRecord.activeConnection
                if (currentSession != null) {
                    try {
                        currentSession.disconnect()
                    } catch (e: Exception) {
                        Timber.d(e)
                        removeTerminalSession(id, removeSession)
                    }
                } else {
                    if (connection != null) {
                        createHistoryRecord(connection)
                        EventBus.getInstance().post(HistoryUpdatedEvent())
                        val notificationHelper = sessionStorageService.mNotificationHelper
                        notificationHelper?.notifyConnectionClosed(connection, id)
                        val c = SAFactory.getInstance()
                        c.historySender.startHistorySend()
                    }
                    deleteTerminalSession(id, removeSession)
                    EventBus.getInstance().post(TerminalRef(SessionType.Terminal, id))
                }
            }
        }
    }

    /**
     * Collects the active connections whose hostId equals connection.id, then disconnects each one
     * by that active connection's id. The closed notification is refreshed once after all of them.
     */
    fun disconnectTerminalSession(connection: Connection) {
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
        if (sessionStorageService != null) {
            val sessionsToRemove = ArrayList<ActiveConnection>(sessionStorageService.mTerminalSessions.size())
            // Matches are gathered before any disconnect, so deleting records cannot shift the
            // indexes this loop walks.
            for (i in 0 until sessionStorageService.mTerminalSessions.size()) {
                val sessionId = sessionStorageService.mTerminalSessions.keyAt(i)
                val sessionRecord = sessionStorageService.mTerminalSessions[sessionId]
                val keyConnection = sessionRecord.activeConnection
                if (keyConnection != null) {
                    if (keyConnection.hostId != null) {
                        val hostId = keyConnection.hostId
                        val connectionId = connection.id
                        if (hostId != null && hostId == connectionId) {
                            sessionsToRemove.add(keyConnection)
                        }
                    }
                }
            }
            for (connectionToRemove in sessionsToRemove) {
                disconnectTerminalSession(connectionToRemove.id.toInt(), true)
            }
            sessionStorageService.updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED)
        }
    }

    /**
     * Entry point for opening a terminal. Each listener answer (identity, passphrase, connection
     * type, chain) updates the stored active connection for the same id and calls this method
     * again. Retry calls it again under a newly allocated id. A missing storage service, or a
     * failed step, ends in onCancel.
     */
    fun createTerminalSession(connection: Connection, parameters: TerminalSettings, id: Int, onSessionCreatedListener: SessionCallback,
                              isShowConnectionLogs: Boolean, isOnlySnippet: Boolean) {
        val listener: SshOptions.LibTermiusResultListener = object : SshOptions.LibTermiusResultListener {
            override fun onSetIdentity(identity: Identity) {
                val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                if (sessionStorageService != null) {
                    // The chosen identity is applied to a clone. The stored active connection is
                    // replaced before the recursive call, so callbacks looking up this id see the
                    // new one.
                    val cloneConnection: Connection? = getClonedConnection(identity, connection)
                    val activeConnection = ActiveConnection(cloneConnection)
                    sessionStorageService.updateActiveConnection(id, activeConnection)
                    createTerminalSession(activeConnection, parameters, id, onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet)
                } else {
                    onCancel()
                }
            }

            override fun onSetPassphrase(passphrase: String) {
                val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                if (sessionStorageService != null) {
                    // The passphrase goes onto the SSH key of a clone. Without a key the attempt
                    // is cancelled, since there is nothing to decrypt.
                    val activeConnection = ActiveConnection(connection.cloneConnection())
                    val privateKey = activeConnection.safeSshProperties.sshKey
                    if (privateKey != null) {
                        privateKey.passphrase = passphrase
                        sessionStorageService.updateActiveConnection(id, activeConnection)
                        createTerminalSession(activeConnection, parameters, id,
                                onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet)
                    } else {
                        onCancel()
                    }
                } else {
                    onCancel()
                }
            }

            override fun onConnectionTypeSelected(type: ConnectionType, withIdentity: Boolean) {
                val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                if (sessionStorageService != null) {
                    updateConnectionByType(connection, type, withIdentity)
                    // On this path the incoming connection must be an ActiveConnection, because
                    // the cast throws for any other Connection. It is updated in place and not
                    // cloned.
                    sessionStorageService.updateActiveConnection(id, connection as ActiveConnection)
                    createTerminalSession(connection, parameters, id, onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet)
                } else {
                    onCancel()
                }
            }

            override fun onChainConnected(sessionId: Int?, port: Int) {
                val sessionStorageService = SessionManager.getInstance().mSessionStorageService
                if (sessionStorageService != null) {
                    val activeConnection = ActiveConnection(connection.cloneConnection())
                    activeConnection.safeSshProperties.hostChainSessionId = sessionId
                    activeConnection.host = "127.0.0.1"
                    activeConnection.safeSshProperties.port = port
                    sessionStorageService.updateActiveConnection(id, activeConnection)
                    createTerminalSession(activeConnection, parameters, id, onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet)
                } else {
                    onCancel()
                }
            }

            override fun onRetry(connectionIdToRetry: Int?) {
                // Retry asks SessionManager for a fresh terminal id. The record under the old id
                // is not touched here.
                val newTerminalId = SessionManager.getInstance().allocateNextTerminalSessionId(connectionIdToRetry, connection)
                createTerminalSession(connection, parameters, newTerminalId, onSessionCreatedListener, isShowConnectionLogs, isOnlySnippet)
            }

            // Cancel path: the status becomes canceled, the caller gets failure code 0, the record
            // for id is disconnected and removed, and history listeners are told.
            override fun onCancel() {
                val activeConnection = SessionManager.getInstance().getActiveConnection(id)
                if (activeConnection != null)
                    activeConnection.connectionStatus = ConnectionStatus.canceled
                //notify callback on failed connection
                onSessionCreatedListener.onSessionConnectFailed(0)
                disconnectTerminalSession(id, true)
                EventBus.getInstance().post(HistoryUpdatedEvent())
            }
        }

        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
        if (sessionStorageService != null) {
            val options = SshOptions(connection, listener, sessionStorageService.mInfoActivityController,
                    id, true, isShowConnectionLogs)
            options.setKeepAliveInterval(parameters.keepAliveInterval)
            options.setKeepAliveWantReply(parameters.keepAliveMaxCount)

            val appSettings = TermiusStorage.getInstance()
            // Without pro features, agent forwarding and proxy are switched off on the caller's
            // connection object itself, not on a copy.
            if (!appSettings.isProFeaturesEnabled) {
                connection.safeSshProperties.setUseAgentForwarding(false)
                connection.safeSshProperties.proxy = null
            }

            if (isShowConnectionLogs) {
                options.showConnectionLogs()
            }
            // A null connection type skips every branch and only asks the user to pick a type, as
            // none and both_ssh_telnet do. The answer returns through onConnectionTypeSelected.
            if (connection.type != null) {
                var connectionType = ""
                var finalFactory: SessionCreator<TerminalTransport>? = null
                when (connection.type) {
                    ConnectionType.none -> {
                        options.onPromptConnectionType()
                        return
                    }
                    ConnectionType.ssh -> {
                        // If validation fails, this attempt stops here. No analytics and no
                        // session.
                        if (!validateLibTermiusConnection(connection, options)) {
                            return
                        }
                        val sshProperties = connection.safeSshProperties
                        // The analytics label is checked in order: snippet, then Mosh, then port
                        // forwarding, then SSH. A Mosh host opened only for a snippet is labelled
                        // "Snippet", and a null port-forwarding flag counts as false.
                        connectionType = if (isOnlySnippet) {
                            "Snippet"
                        } else if (sshProperties.isUseMosh) {
                            "Mosh"
                        } else if (sshProperties.isIsPortForwarding() ?: false) {
                            "PortForwarding"
                        } else {
                            "SSH"
                        }

                        sshProperties.proxy?.let {
                            val proxyOptions = ProxyOptions()
                            proxyOptions.host = it.host
                            proxyOptions.port = it.port
                            it.identity?.let { id ->
                                proxyOptions.username = id.username
                                proxyOptions.password = id.password
                            }
                            // Proxy kinds map to codes: http gives 1, socks4 gives 2, socks gives
                            // 3, and a missing type also gives 1.
                            proxyOptions.type = when (it.type) {
                                ProxyType.http -> 1
                                ProxyType.socks4 -> 2
                                ProxyType.socks -> 3
                                null -> {
                                    1
                                }
                            }

                            options.proxyOptions = proxyOptions
                        }

                        // Mosh leaves before the shell creator is built. Analytics is tracked here
                        // because the shared trackConnect call after the when block is not
                        // reached.
                        if (sshProperties.isUseMosh) {
                            execStartMoshServer(connection, parameters, id, onSessionCreatedListener, isShowConnectionLogs, options)
                            AnalyticsManager.getInstance().trackConnect(connection, connectionType)
                            return
                        }
                        // The SSH creator gets environment variables, permission flags for OS
                        // detection and history parsing, and a PTY sized from the terminal
                        // settings.
                        val factory = ShellTransportCreator(options)

                        factory.setEnvVariables(getEnvVariablesMap(sshProperties))
                        factory.setCanGetOsType(parameters.isHostOsPermission)
                        factory.setCanParseHistory(parameters.isParseHistoryPermission)
                        options.setOnSessionCreatedListener(onSessionCreatedListener)
                        factory.setPtyOptions(PtyOptions(parameters.emulation, parameters.columns, parameters.rows))
                        if (TermiusStorage.getInstance().isProFeaturesEnabled) {
                            val useAgentForwarding = sshProperties.isUseAgentForwarding() ?: false
                            // Agent support is attached only with pro features. It is attached
                            // even when forwarding is off, with useAgentForwarding passed as
                            // false.
                            factory.setAgentOptions(object : AgentOptions(useAgentForwarding, sessionStorageService.sshAgentStorage) {
                                override fun onComplete(success: Boolean) {
                                    //added key to agent
                                    if (success) {
                                        val key = connection.safeSshProperties.sshKey
                                        if (key != null) {
                                            // keys that are empty or encrypted with an unknown passphrase are skipped
                                            val isUnusablePrivateKey = key.privateKey.isNullOrEmpty() ||
                                                    Keygen.checkPrivateKeyEncrypted(key.privateKey) && !Keygen.checkPrivateKeyEncryptedWithPassword(key.privateKey, key.passphrase)
                                            if (!isUnusablePrivateKey) {
                                                // PuTTY keys are converted first, and the converted
                                                // pair is stored with a null passphrase. Other keys
                                                // are stored with their own passphrase.
                                                val isPuttyKey = LibTermiusKeygen.checkPrivateKeyIsPuttyKey(key.privateKey)
                                                if (isPuttyKey) {
                                                    val converted = LibTermiusKeygen.generateSshKeyFromPuttyKey(key.privateKey, key.passphrase, false)
                                                    sessionStorageService.sshAgentStorage.addKey(converted.publicKey, converted.privateKey, null)
                                                } else {
                                                    sessionStorageService.sshAgentStorage.addKey(key.publicKey, key.privateKey, key.passphrase)
                                                }
                                            }
                                        }
                                    }
                                }

                                // Every agent prompt is accepted without asking the user.
                                override fun onPrompt(request: SshAgentPromptRequest) {
                                    request.accept()
                                }
                            })
                        }

                        // A null or empty host charset becomes "UTF-8".
                        var charset = sshProperties.charset
                        if (charset == null || charset.isEmpty()) {
                            charset = "UTF-8"
                        }
                        factory.charset = charset
                        factory.proxy = sshProperties.proxy

                        // With pro features, a host that has a non-empty chain is handed to the
                        // chain prompt instead of connecting. A connection that already carries
                        // hostChainSessionId, such as the one rebuilt by onChainConnected, goes
                        // straight on.
                        if (TermiusStorage.getInstance().isProFeaturesEnabled && sshProperties.hostChainSessionId == null) {
                            val c = SAFactory.getInstance()
                            val chainHostAppModel = c.chainHostsDBAdapter.getChainHostAppModelByConfigId(sshProperties.dbId)
                            if (chainHostAppModel != null && !chainHostAppModel.hostList.isEmpty()) {
                                options.onPromptHostChain(chainHostAppModel)
                                return
                            }
                        }

                        finalFactory = factory
                    }
                    ConnectionType.both_ssh_telnet -> {
                        options.onPromptConnectionType()
                        return
                    }
                    ConnectionType.local -> {
                        // A local connection without properties runs /system/bin/sh.
                        val localProperties = connection.localProperties ?: LocalProperties("/system/bin/sh")
                        var charset = localProperties.charset
                        if (charset == null || charset.isEmpty()) {
                            charset = "UTF-8"
                        }
                        finalFactory = LocalSessionFactory(localProperties.localPath, charset)
                        connectionType = "Local"
                    }
                    ConnectionType.telnet -> {
                        val telnetProperties = connection.safeTelnetProperties
                        var charset = telnetProperties.charset
                        if (charset == null || charset.isEmpty()) {
                            charset = "UTF-8"
                        }
                        // Empty username or password strings become null, so Telnet gets no
                        // credential at all rather than an empty one.
                        val identity = telnetProperties.identity
                        var username: String? = null
                        if (identity != null && !TextUtils.isEmpty(identity.username)) {
                            username = identity.username
                        }
                        var pwd: String? = null
                        if (identity != null && !TextUtils.isEmpty(identity.password)) {
                            pwd = identity.password
                        }
                        // A missing port falls back to 23, the standard Telnet port. The emulation
                        // name is lowercased, as for the terminal type.
                        val port = telnetProperties.port ?: 23
                        val telnetOptions = TelnetOptions(username, pwd, connection.host, port, parameters.emulation.toLowerCase())
                        finalFactory = TelnetSessionFactory(telnetOptions, charset)
                        connectionType = "Telnet"
                    }
                }

                // Tracked before the session is created, so an attempt whose creation then fails
                // is still counted.
                AnalyticsManager.getInstance().trackConnect(connection, connectionType)

                // ssh, local and telnet all reach the same creation and connect path, differing
                // only in finalFactory.
                createSshShellTerminalSession(finalFactory, id, parameters, connection, options, onSessionCreatedListener, isShowConnectionLogs)

            } else
                options.onPromptConnectionType()//notify activity to choose terminal type
        }
    }

    /**
     * Returns a new list of the active connections in the collection's key order, skipping records
     * that have none. It is empty when no storage service exists.
     */
    fun getActiveTerminalConnection(): List<ActiveConnection> {
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
        return if (sessionStorageService != null) {
            val result = ArrayList<ActiveConnection>(sessionStorageService.mTerminalSessions.size())
            for (i in 0 until sessionStorageService.mTerminalSessions.size()) {
                val sessionId = sessionStorageService.mTerminalSessions.keyAt(i)
                val sessionRecord = sessionStorageService.mTerminalSessions[sessionId]
                val connection = sessionRecord.activeConnection
                if (connection != null) {
                    result.add(connection)
                }
            }
            result
        } else
            ArrayList()
    }

    /**
     * Returns a new list of every stored id in key order, including records without an active
     * connection.
     */
    fun getTerminalSessionIds(): List<Int> {
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
        return if (sessionStorageService != null) {
            val result = ArrayList<Int>()
            for (i in 0 until sessionStorageService.mTerminalSessions.size()) {
                result.add(sessionStorageService.mTerminalSessions.keyAt(i))
            }
            result
        } else
            ArrayList()
    }

    /**
     * Full cleanup for one record: a history entry and event, the connection-closed notification,
     * a TerminalRef event, the history upload, and then deletion. An unknown id does nothing. The
     * flag only decides whether deleteTerminalSession refreshes the closed notification. Failures
     * pass true, and the Mosh server error passes false.
     */
    fun removeTerminalSession(sessionIndex: Int, removeSessionFromStorage: Boolean) {
        val sessionStorageService = SessionManager.getInstance().mSessionStorageService
        if (sessionStorageService != null) {
            val sessionRecord = sessionStorageService.mTerminalSessions[sessionIndex]
            if (sessionRecord != null) {
                val connection = sessionRecord.activeConnection
                if (connection != null) {
                    createHistoryRecord(connection)
                    EventBus.getInstance().post(HistoryUpdatedEvent())
                    val notificationHelper = sessionStorageService.mNotificationHelper
                    notificationHelper?.notifyConnectionClosed(connection, sessionIndex)
                }
                EventBus.getInstance().post(TerminalRef(SessionType.Terminal, sessionIndex))
                val c = SAFactory.getInstance()
                c.historySender.startHistorySend()
                deleteTerminalSession(sessionIndex, removeSessionFromStorage)
            }
        }

    }

    companion object {
        /**
         * Tag passed to every RaceLog.log call in this helper.
         */
        private val TAG = "TerminalSessionHelper"
        /**
         * Used when the host stores no Mosh server command of its own. Its reply line is parsed in
         * execStartMoshServer.
         */
        private val MOSH_SERVER_COMMAND_DEFAULT = "mosh-server new -s -l LANG=en_US.UTF-8"
    }
}
