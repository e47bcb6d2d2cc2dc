package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.Comparator;

/**
 * Newest first: local ids grow as snippets are created, so a larger id sorts earlier.
 */
public class DateComparator implements Comparator<SnippetItem> {

    @Override
    public int compare(SnippetItem left, SnippetItem right) {
        return Long.compare(right.getId(), left.getId());
    }
}
