/*
 * Bus event announcing changed history; its flag, false unless passed in, becomes the fragment's
 * paging switch.
 */
package com.server.auditor.ssh.client.fragments.history;

public class HistoryUpdatedEvent {
    private boolean isRefreshing = false;

    public HistoryUpdatedEvent() {
    }

    public HistoryUpdatedEvent(boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }
}
