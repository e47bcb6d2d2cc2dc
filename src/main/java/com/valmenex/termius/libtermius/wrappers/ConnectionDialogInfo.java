package com.valmenex.termius.libtermius.wrappers;

import android.os.ResultReceiver;

import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * What the connection dialog shows and where it sends the user's answers.
 */
public class ConnectionDialogInfo {

    public final Connection connection;
    public final int sessionId;
    /**
     * The hop of a host chain being connected, or null.
     */
    public final HostAppModel chainingHost;
    public final String action;
    public final String message;
    public final boolean isTerminalSession;
    public final boolean isShowLogs;
    /**
     * True when the connection is part of a host chain.
     */
    public final boolean isNested;
    public final ResultReceiver resultReceiver;

    public ConnectionDialogInfo(Connection connection, int sessionId, HostAppModel chainingHost, String action,
                                String message, boolean isTerminalSession, boolean isShowLogs, boolean isNested,
                                ResultReceiver resultReceiver) {
        this.connection = connection;
        this.sessionId = sessionId;
        this.chainingHost = chainingHost;
        this.action = action;
        this.message = message;
        this.isTerminalSession = isTerminalSession;
        this.isShowLogs = isShowLogs;
        this.isNested = isNested;
        this.resultReceiver = resultReceiver;
    }
}
