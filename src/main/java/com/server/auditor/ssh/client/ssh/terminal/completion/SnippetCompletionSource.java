/*
 * Offers the user's snippets as completions and reads them again from the snippet database on
 * every getItems call. Each snippet adds two entries plus their word matches: its script with
 * rating 100, and its title with rating 200 and the snippet id. The entries are sorted by text
 * before they replace the list contents.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.valmenex.terminal.completion.CompletionSource;
import com.valmenex.terminal.completion.SearchMatch;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class SnippetCompletionSource implements CompletionSource {

    private static SnippetCompletionSource instance;
    private List<SearchMatch> items = new CopyOnWriteArrayList<>();
    private Pattern wordPattern = Pattern.compile("\\w+\\s+");
    private Comparator<SearchMatch> comparator = (SearchMatch o1, SearchMatch o2) ->
            compareItems(o1, o2);

    /**
     * Sorting uses plain String order, so uppercase letters come before lowercase ones.
     */
    private static int compareItems(SearchMatch o1, SearchMatch o2) {
        return o1.toString().compareTo(o2.toString());
    }

    private SnippetCompletionSource() {
        loadSnippets();
    }

    public static SnippetCompletionSource getInstance() {
        if (instance == null) {
            instance = new SnippetCompletionSource();
        }
        return instance;
    }

    @Override
    public List<SearchMatch> getItems() {
        loadSnippets();
        return items;
    }

    /**
     * The new list is built before the shared one is cleared, so if the database read throws, the
     * old entries stay in place.
     */
    public void loadSnippets() {
        List<SearchMatch> searchMatches = new ArrayList<>();
        List<SnippetItem> snippetItems =
                AppComponent.getInstance().getSnippetDBAdapter().getAllSnippetItems();
        for (SnippetItem snippetItem : snippetItems) {
            SearchMatch originalScript = new SearchMatch(snippetItem.getScript(), 100);
            searchMatches.add(originalScript);
            searchMatches.addAll(originalScript.getWordMatches(wordPattern));

            SearchMatch snippetTitle = new SearchMatch(snippetItem.getTitle(), 200,
                    snippetItem.getId());
            searchMatches.add(snippetTitle);
            searchMatches.addAll(snippetTitle.getWordMatches(wordPattern));
        }
        Collections.sort(searchMatches, comparator);

        items.clear();
        items.addAll(searchMatches);
    }
}
