package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.Comparator;

/**
 * Orders snippets by title, ignoring case; snippets without a title sort by their script.
 */
public class NameComparator implements Comparator<SnippetItem> {

    @Override
    public int compare(SnippetItem left, SnippetItem right) {
        return label(left).compareToIgnoreCase(label(right));
    }

    private static String label(SnippetItem item) {
        if (item.getTitle() != null) {
            return item.getTitle();
        }
        return item.getScript() == null ? "" : item.getScript();
    }
}
