package com.server.auditor.ssh.client.models.connections;

/**
 * Whether a connection runs on this device (local shell) or on a remote machine.
 */
public enum HostType {
    remote, local
}
