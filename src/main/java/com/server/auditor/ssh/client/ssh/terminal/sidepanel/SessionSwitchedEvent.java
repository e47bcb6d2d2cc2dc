package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Posted when the side panel opens for a session, so its pages can load that session's data.
 */
public class SessionSwitchedEvent {
    private final Integer sessionId;
    private final Connection connection;

    public SessionSwitchedEvent(Integer sessionId, Connection connection) {
        this.sessionId = sessionId;
        this.connection = connection;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }
}
