package com.server.auditor.ssh.client.knocking;

/**
 * A rule as edited in the knocking editor: its port and type can change.
 */
public class HostPortKnockingRule extends PortKnockingRule {

    public HostPortKnockingRule(int port, TransportType type) {
        super(port, type);
    }

    public int getPort() {
        return value;
    }

    public void setPort(int port) {
        value = port;
    }

    public void setType(TransportType type) {
        this.type = type;
    }
}
