package com.server.auditor.ssh.client.connection.sessions;

/**
 * Outcome of the startup snippet of one terminal session.
 */
public class SnippetExecutionResult {

    /** Exit code while the snippet has not finished. */
    public static final int NOT_FINISHED = -1;

    private int exitCode = NOT_FINISHED;
    private int sessionId;

    /** {@link #NOT_FINISHED} until the snippet reported; Integer.MIN_VALUE for unreadable output. */
    public int getExitCode() {
        return exitCode;
    }

    /** Null leaves the result unfinished. */
    public void setExitCode(Integer exitCode) {
        this.exitCode = exitCode == null ? NOT_FINISHED : exitCode;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
