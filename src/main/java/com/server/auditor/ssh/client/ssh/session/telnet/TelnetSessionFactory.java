/*
 * Builds telnet transports from the telnet options and host given to the constructor. Each create
 * call returns a new TelnetTransport of type Telnet using those stored values.
 */
package com.server.auditor.ssh.client.ssh.session.telnet;

import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.stub.types.TransportType;
import com.valmenex.terminal.transport.telnet.TelnetTransport;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;

public class TelnetSessionFactory implements SessionCreator<TerminalTransport> {

    private TelnetOptions options;
    private String host;

    public TelnetSessionFactory(TelnetOptions options, String host) {
        this.options = options;
        this.host = host;
    }

    @Override
    public TerminalTransport create() {
        return createTransport();
    }

    private TerminalTransport createTransport() {
        // The stored options object itself is passed to every transport built by this factory,
        // without being copied here.
        return new TelnetTransport(TransportType.Telnet, options, host);
    }
}
