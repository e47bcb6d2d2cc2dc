package com.valmenex.terminal.transport.ssh.portforwarding;

/**
 * A port forwarding rule.
 */
public interface IPFRule {

    /**
     * "Local Rule", "Remote Rule" or "Dynamic Rule".
     */
    String getType();

    String getBoundAddress();

    String getHost();

    int getLocalPort();

    int getRemotePort();

    long getHostId();
}
