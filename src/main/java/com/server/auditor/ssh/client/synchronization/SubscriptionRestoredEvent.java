package com.server.auditor.ssh.client.synchronization;

/**
 * Posted when the store subscription was restored on the account.
 */
public class SubscriptionRestoredEvent {
}
