/*
 * A knocking step that knocks on port value over UDP.
 */
package com.server.auditor.ssh.client.knocking;

public class UdpKnockingRule extends PortKnockingRule {

    public UdpKnockingRule(int value) {
        super(value, TransportType.UDP);
    }
}
