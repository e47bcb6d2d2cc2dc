/*
 * Keeps every entry in allItems and derives visibleItems from them. setItems, addItem, setExpanded
 * and filter each store their input and then call rebuild. rebuild keeps the entries that match
 * the query words, groups them by group resource id in first-seen order, and emits a header from
 * the factory before each group's entries, capped while collapsed. getItems returns the live list,
 * which rebuild clears and refills in place.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestions;

import android.text.TextUtils;

import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItemFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The suggestion entries, grouped by their group resource in the order groups first appear,
 * with a header before each group. Collapsed, a group shows only its first entries; a query keeps
 * only the matching entries.
 */
public class SuggestionsModel {

    /**
     * The number of entries per group shown while collapsed, not counting the header; for example,
     * a group of 5 shows its header and 3 entries.
     */
    private static final int COLLAPSED_GROUP_SIZE = 3;

    private final List<SuggestionItem> allItems = new ArrayList<>();
    private final List<SuggestionItem> visibleItems = new ArrayList<>();
    /**
     * Starts false, so groups start collapsed.
     */
    private boolean expanded;
    /**
     * Trimmed and never null.
     */
    private String query = "";

    /**
     * Open sessions come first, then the other entries.
     */
    public void setItems(List<SuggestionItem> tabs, List<SuggestionItem> localHosts) {
        allItems.clear();
        // Tabs go in before hosts, and groups are ordered by first appearance, so the open
        // sessions group comes first whenever any session matches.
        allItems.addAll(tabs);
        allItems.addAll(localHosts);
        rebuild();
    }

    public void addItem(SuggestionItem item) {
        // The item goes at the end; its group is placed after the existing groups unless an
        // earlier entry already created that group.
        allItems.add(item);
        rebuild();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        rebuild();
    }

    public void filter(String query) {
        this.query = query == null ? "" : query.trim();
        rebuild();
    }

    /**
     * The entries to show, headers included.
     */
    public List<SuggestionItem> getItems() {
        return visibleItems;
    }

    public int getCount() {
        return visibleItems.size();
    }

    private void rebuild() {
        // An empty query gives no words, so nothing is filtered out; the query is trimmed, so "web
        // prod" splits into only "web" and "prod".
        String[] words = TextUtils.isEmpty(query)
                ? new String[0] : query.toLowerCase(Locale.getDefault()).split("\\s+");
        Map<Integer, List<SuggestionItem>> groups = new LinkedHashMap<>();
        for (SuggestionItem item : allItems) {
            if (words.length > 0 && !matches(item, words)) {
                continue;
            }
            List<SuggestionItem> group = groups.get(item.getGroupResId());
            // A group is created only when an entry is added to it, so a group with no matching
            // entries gets no header.
            if (group == null) {
                group = new ArrayList<>();
                groups.put(item.getGroupResId(), group);
            }
            group.add(item);
        }
        visibleItems.clear();
        for (Map.Entry<Integer, List<SuggestionItem>> group : groups.entrySet()) {
            visibleItems.add(SuggestionItemFactory.createHeader(group.getKey()));
            List<SuggestionItem> entries = group.getValue();
            int shown = expanded ? entries.size() : Math.min(entries.size(), COLLAPSED_GROUP_SIZE);
            // subList is a view of the group list, and addAll copies its elements into
            // visibleItems.
            visibleItems.addAll(entries.subList(0, shown));
        }
    }

    /**
     * Every word must occur in the title, subtitle and getText joined by spaces, ignoring case and
     * word order; for example, "prod ssh" matches the title "prod-db" with the text "ssh root@db".
     */
    private static boolean matches(SuggestionItem item, String[] words) {
        String text = ((item.getTitle() == null ? "" : item.getTitle()) + " "
                + (item.getSubtitle() == null ? "" : item.getSubtitle()) + " "
                + item.getText()).toLowerCase(Locale.getDefault());
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
