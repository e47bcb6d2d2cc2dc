package com.server.auditor.ssh.client.synchronization;

/**
 * Posted when restoring the store subscription failed; the message says why.
 */
public class SubscriptionNotRestoredEvent {

    private final String mMessage;

    public SubscriptionNotRestoredEvent(String message) {
        mMessage = message;
    }
}
