package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Posted on the bus after a snippet or a knock sequence was saved, so snippet lists reload.
 */
public class SnippetCreatedEvent {
    private final SnippetItem snippet;
    private final PortKnockingItem portKnockingItem;

    public SnippetCreatedEvent(SnippetItem snippet) {
        this.snippet = snippet;
        this.portKnockingItem = null;
    }

    public SnippetCreatedEvent(PortKnockingItem portKnockingItem) {
        this.snippet = null;
        this.portKnockingItem = portKnockingItem;
    }

    /**
     * The saved snippet, or null when a knock sequence was saved.
     */
    public SnippetItem getSnippet() {
        return snippet;
    }

    /**
     * The saved knock sequence, or null when a snippet was saved.
     */
    public PortKnockingItem getPortKnockingItem() {
        return portKnockingItem;
    }
}
