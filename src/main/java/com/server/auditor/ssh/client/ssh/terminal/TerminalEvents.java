package com.server.auditor.ssh.client.ssh.terminal;

/**
 * Events a terminal session posts on the bus for the terminal screen.
 */
public final class TerminalEvents {

    private TerminalEvents() {
    }

    /**
     * New output was written; carries the terminal title at that moment.
     */
    public static class UpdateEvent {
        private final String title;

        public UpdateEvent(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
