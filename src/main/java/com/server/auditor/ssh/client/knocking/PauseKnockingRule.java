/*
 * A knocking step that waits value milliseconds instead of knocking.
 */
package com.server.auditor.ssh.client.knocking;

public class PauseKnockingRule extends PortKnockingRule {

    public PauseKnockingRule(int value) {
        super(value, TransportType.Pause);
    }
}
