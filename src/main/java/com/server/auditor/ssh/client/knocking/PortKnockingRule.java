package com.server.auditor.ssh.client.knocking;

/**
 * One step of a knocking sequence: a port to knock on over TCP or UDP, or a pause in milliseconds.
 */
public abstract class PortKnockingRule {

    protected TransportType type;
    protected int value;

    protected PortKnockingRule(int value, TransportType type) {
        this.value = value;
        this.type = type;
    }

    public TransportType getType() {
        return type;
    }

    /** The port, or the pause length in milliseconds. */
    public int getValue() {
        return value;
    }

    /** The expression form "value:TCP", "value:UDP" or "value:P" that the parsers read back. */
    @Override
    public String toString() {
        return value + ":" + (type == TransportType.Pause ? "P" : String.valueOf(type));
    }
}
