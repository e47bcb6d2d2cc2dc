/*
 * Supplies a placeholder Mosh transport: each create call returns a new NullTransport tagged with
 * the MOSH transport type, with no host, port or key involved.
 */
package com.server.auditor.ssh.client.ssh.session.mosh;

import com.valmenex.terminal.transport.stub.NullTransport;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.stub.types.TransportType;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;

public class MoshDefaultSessionFactory implements SessionCreator<TerminalTransport> {
    @Override
    public TerminalTransport create() {
        return createTransport();
    }

    private TerminalTransport createTransport() {
        // A new instance is built per call, so no transport state is shared between sessions.
        return new NullTransport(TransportType.MOSH);
    }
}
