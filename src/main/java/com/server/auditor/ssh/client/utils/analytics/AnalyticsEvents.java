package com.server.auditor.ssh.client.utils.analytics;

// Stand-in for the analytics event definitions: only the value types remain.
public final class AnalyticsEvents {

    private AnalyticsEvents() {
    }

    public enum SubscriptionPeriod {
        MONTHLY, YEARLY
    }
}
