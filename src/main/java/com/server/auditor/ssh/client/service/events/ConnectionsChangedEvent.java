package com.server.auditor.ssh.client.service.events;

/**
 * Bus event: the set of open sessions changed.
 */
public class ConnectionsChangedEvent {
}
