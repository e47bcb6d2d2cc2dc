/*
 * Builds a Mosh client transport from the host, port, key and locale strings given to the
 * constructor. The port is kept as text and parsed to an integer only when create runs. A new
 * MoshClientSessionTransport is built on each call.
 */
package com.server.auditor.ssh.client.ssh.session.mosh;

import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;
import com.server.auditor.ssh.client.utils.binaries.BinaryUtils;

import java.util.ArrayList;
import java.util.List;

public class MoshSessionFactory implements SessionCreator<TerminalTransport> {

    private String host;
    private String port;
    private String key;
    private String locale;

    public MoshSessionFactory(String host, String port, String key, String locale) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.locale = locale;
    }

    @Override
    public TerminalTransport create() {
        return createTransport();
    }

    private TerminalTransport createTransport() {
        final List<String> argv = new ArrayList<>();
        argv.add("mosh_client_bin");
        argv.add(host);
        argv.add(port);

        final List<String> env = new ArrayList<>();
        env.add(String.format("MOSH_KEY=%s", key));
        env.add(String.format("TERMINFO=%s", BinaryUtils.getTerminfoPath()));

        // Integer.valueOf throws NumberFormatException here when the port string is null or not
        // numeric, so a bad port surfaces at create time, not at construction.
        return new MoshClientSessionTransport(host, Integer.valueOf(port), key, locale);
    }
}
