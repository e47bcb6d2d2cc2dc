/*
 * Pairs a session type with an integer index; the constructor takes the type first.
 */
package com.server.auditor.ssh.client.connection.events;

import com.valmenex.terminal.session.core.types.SessionType;

public class TerminalRef {
    public final int index;
    public final SessionType terminal;

    public TerminalRef(SessionType terminal, int index) {
        this.index = index;
        this.terminal = terminal;
    }
}
