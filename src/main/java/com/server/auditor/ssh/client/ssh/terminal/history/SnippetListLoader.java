/*
 * Loads the history page's list in the background, building one SnippetItem per distinct command
 * from the provider's commands rather than from the snippet database the base loader reads.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

class SnippetListLoader extends SnippetLoaderBase {
    private final CommandHistoryFragment.CommandsProvider source;

    SnippetListLoader(Context context, CommandHistoryFragment.CommandsProvider source) {
        super(context);
        this.source = source;
    }

    @Override
    public Object loadInBackground() {
        return loadSnippets();
    }

    // Builds snippets from the command history, skipping repeated commands; each title is the command's first word.
    @Override
    public List<SnippetItem> loadSnippets() {
        List<SnippetItem> items = new ArrayList<>();
        List<String> history = source.getCommands();
        // A null or empty history yields an empty list.
        if (history != null && !history.isEmpty()) {
            // Only the first occurrence of a command is kept; later identical strings are skipped.
            Collection<String> names = new HashSet<>();
            for (int i = 0; i < history.size(); i++) {
                String title;
                if (!names.contains(history.get(i))) {
                    names.add(history.get(i));
                    String[] words = history.get(i).split("\\s+");
                    // A whitespace-only command splits into no words, so the whole string becomes
                    // the title.
                    if (words.length > 0)
                        title = words[0];
                    else
                        title = history.get(i);
                    // For history ["ls -la", "pwd", "ls -la"] this makes ("ls", "ls -la", 3) and
                    // ("pwd", "pwd", 2), and the repeat is skipped.
                    SnippetItem item = new SnippetItem(title, history.get(i), history.size() - i);
                    items.add(item);
                }
            }
        }
        return items;
    }

}
