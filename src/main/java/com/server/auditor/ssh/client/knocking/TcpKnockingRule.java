/*
 * A knocking step that knocks on port value over TCP.
 */
package com.server.auditor.ssh.client.knocking;

public class TcpKnockingRule extends PortKnockingRule {

    public TcpKnockingRule(int value) {
        super(value, TransportType.TCP);
    }
}
