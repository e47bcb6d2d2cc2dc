package com.server.auditor.ssh.client.utils.analytics;

// Stand-in for the app-open / session analytics tracker: records nothing.
public final class AnalyticsTracker {

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void reportAppOpened() {
    }

    public void release() {
    }
}
