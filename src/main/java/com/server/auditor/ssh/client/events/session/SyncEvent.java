package com.server.auditor.ssh.client.events.session;

/**
 * Bus event, posted when an activity starts.
 */
public class SyncEvent {
}
