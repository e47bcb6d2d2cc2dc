/*
 * Event carrying one flag; CommandsFragment hides its bottom switcher when it is true.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

public class ToggleState {
    private boolean enabled;

    public ToggleState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
