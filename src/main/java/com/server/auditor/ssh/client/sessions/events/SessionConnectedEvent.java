package com.server.auditor.ssh.client.sessions.events;

/**
 * Bus event: a terminal session finished connecting.
 */
public class SessionConnectedEvent {
}
