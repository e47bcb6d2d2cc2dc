package com.server.auditor.ssh.client.events.connections;

/**
 * Bus event: the connection lists need a reload.
 */
public class ConnectionsUpdatedEvent {
}
