/*
 * Reports to its owner that a session connected, failed to connect with an exit code, or
 * disconnected.
 */
package com.server.auditor.ssh.client.connection;

import com.valmenex.terminal.session.base.BaseSession;

public interface SessionCallback {
    void onSessionConnected(BaseSession session);

    void onSessionConnectFailed(int exitCode);

    void onSessionDisconnected(BaseSession session);
}
