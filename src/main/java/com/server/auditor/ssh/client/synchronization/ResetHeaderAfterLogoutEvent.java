package com.server.auditor.ssh.client.synchronization;

/**
 * Posted after a logout so the navigation header drops the account state.
 */
public class ResetHeaderAfterLogoutEvent {
}
