/*
 * Bundles a connection, its terminal session, an integer session id and the session type in
 * immutable public fields. The constructor takes the type first, unlike the field order, so
 * arguments must follow its parameter order.
 */
package com.server.auditor.ssh.client.connection.events;

import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.session.base.BaseSession;
import com.server.auditor.ssh.client.models.connections.Connection;

public class SessionConnectionInfo {
    public final Connection connection;
    public final BaseSession terminalSession;
    public final int sessionId;
    public final SessionType terminal;

    public SessionConnectionInfo(SessionType terminal, Connection connection, BaseSession terminalSession, int sessionId) {
        this.connection = connection;
        this.terminalSession = terminalSession;
        this.sessionId = sessionId;
        this.terminal = terminal;
    }
}
