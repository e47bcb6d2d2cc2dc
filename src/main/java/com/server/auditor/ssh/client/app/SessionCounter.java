/*
 * Holds a count and an active flag. releaseAll calls release on the given tracker once per counted
 * unit, so a count of 3 gives three calls, and it leaves the count at 0.
 */
package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

public final class SessionCounter {
    private boolean active;
    private int count;

    public final int getCount() {
        return this.count;
    }

    public final void releaseAll(AnalyticsTracker instance) {
        // A count of zero or less makes no calls.
        while (this.count > 0) {
            instance.release();
            this.count--;
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
