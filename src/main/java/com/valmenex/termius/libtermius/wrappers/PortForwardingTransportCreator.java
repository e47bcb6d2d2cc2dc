/*
 * Builds a port-forwarding transport from the shared SshOptions and sets its rule right away,
 * which meets the transport's need for a rule before connect.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.ssh.session.transport.creator.base.TransportCreator;

public final class PortForwardingTransportCreator extends TransportCreator<PortForwardingSessionTransport> {

    private IPFRule portForwardingRule;


    public PortForwardingTransportCreator(SshOptions sshOptions, IPFRule portForwardingRule) {
        super(sshOptions);
        this.portForwardingRule = portForwardingRule;
    }


    @Override
    public PortForwardingSessionTransport create() {
        PortForwardingSessionTransport transport = new PortForwardingSessionTransport(mSshOptions);
        transport.setPortForwardingRule(portForwardingRule);
        return transport;
    }

}
