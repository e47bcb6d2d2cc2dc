package com.server.auditor.ssh.client.ssh;

/**
 * Told the id of a terminal session once it has been created.
 */
public interface SessionCreationCallback {
    void onSessionCreated(int sessionId);
}
