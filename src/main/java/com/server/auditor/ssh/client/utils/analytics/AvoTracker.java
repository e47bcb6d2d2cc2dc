package com.server.auditor.ssh.client.utils.analytics;

// Stand-in for the generated analytics-event tracker: only the value types remain.
public final class AvoTracker {

    private AvoTracker() {
    }

    public enum ConnectionType {
        SSH, MOSH, PORT_FORWARDING, SNIPPET, TELNET, LOCAL
    }

    public enum AppType {
        ANDROID_APP
    }

    public enum OwnerFlag {
        YES, NO
    }
}
