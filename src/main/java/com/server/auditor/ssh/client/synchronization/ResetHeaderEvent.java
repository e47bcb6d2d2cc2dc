package com.server.auditor.ssh.client.synchronization;

/**
 * Posted after a login so the navigation header shows the account state again.
 */
public class ResetHeaderEvent {
}
