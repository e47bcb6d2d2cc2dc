/*
 * Mutable holder that pairs a terminal session with its active connection. Both fields start null,
 * and each can be set or cleared on its own. Nothing here keeps the two in step, so callers must
 * null-check each getter result.
 */
package com.server.auditor.ssh.client.connection.sessions;

import android.support.annotation.Nullable;

import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.models.ActiveConnection;

public class SessionRecord {
    @Nullable
    private TerminalSession terminalSession;
    @Nullable
    private ActiveConnection activeConnection;

    @Nullable
    public TerminalSession getTerminalSession() {
        return terminalSession;
    }

    public void setTerminalSession(@Nullable TerminalSession terminalSession) {
        this.terminalSession = terminalSession;
    }

    public void setActiveConnection(@Nullable ActiveConnection connection) {
        this.activeConnection = connection;
    }

    @Nullable
    public ActiveConnection getActiveConnection() {
        return activeConnection;
    }
}
