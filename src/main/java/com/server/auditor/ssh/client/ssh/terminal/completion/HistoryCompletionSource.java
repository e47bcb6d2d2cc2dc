/*
 * Keeps the command history as a sorted list of completion matches. The single instance fills
 * itself from every stored completion row when it is created, and loadModels later merges in newly
 * saved commands. Each command adds its own entry plus the word matches that SearchMatch derives
 * with the word pattern. The whole list is kept sorted by text.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.text.TextUtils;

import com.valmenex.terminal.completion.CompletionSource;
import com.valmenex.terminal.completion.SearchMatch;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class HistoryCompletionSource implements CompletionSource {

    private static HistoryCompletionSource instance;
    /**
     * A copy-on-write list, so an iterator taken from getItems sees a fixed snapshot while
     * loadModels changes the list.
     */
    private final List<SearchMatch> items = new CopyOnWriteArrayList<>();
    private Pattern wordPattern = Pattern.compile("\\w+\\s+");
    private Comparator<SearchMatch> comparator = (SearchMatch o1, SearchMatch o2) ->
            compareItems(o1, o2);

    private static int compareItems(SearchMatch o1, SearchMatch o2) {
        return o1.toString().compareTo(o2.toString());
    }

    private HistoryCompletionSource() {
        List<CompletionDBModel> models = AppComponent.getInstance()
                .getCompletionDBAdapter()
                .getItemList(null);
        loadModels(models);
        models.clear();
    }

    public static HistoryCompletionSource getInstance() {
        if (instance == null) {
            instance = new HistoryCompletionSource();
        }
        return instance;
    }

    @Override
    public List<SearchMatch> getItems() {
        return items;
    }

    /**
     * Builds the merged list separately and swaps it in under the instance lock, so two loads
     * cannot interleave. Existing entries are kept, so loading a command that is already present
     * adds a second entry. Commands that are null or empty are skipped.
     */
    public void loadModels(List<CompletionDBModel> models) {
        synchronized (this) {
            List<SearchMatch> searchMatches = new ArrayList<>();
            searchMatches.addAll(items);
            for (CompletionDBModel model : models) {
                if (TextUtils.isEmpty(model.getCommand())) {
                    continue;
                }

                SearchMatch originalMatch = new SearchMatch(model.getId(), model.getCommand(),
                        model.getUseCounter());
                searchMatches.add(originalMatch);
                searchMatches.addAll(originalMatch.getWordMatches(wordPattern));
            }

            Collections.sort(searchMatches, comparator);

            items.clear();
            items.addAll(searchMatches);
        }
    }
}
