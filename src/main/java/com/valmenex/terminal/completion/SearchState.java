package com.valmenex.terminal.completion;

import java.util.ArrayList;
import java.util.List;

/**
 * The completion hint shown in the terminal: the typed query, the matches found for it and the
 * linear cell index (row * columns + column) where the hint is drawn, or null.
 */
public class SearchState {

    private final String query;
    private final List<SearchMatch> matches;
    private final Integer position;

    public SearchState(String query, List<SearchMatch> matches, Integer position) {
        this.query = query == null ? "" : query;
        this.matches = matches == null ? new ArrayList<SearchMatch>() : matches;
        this.position = position;
    }

    public List<SearchMatch> getMatches() {
        return matches;
    }

    public String getQuery() {
        return query;
    }

    public Integer getPosition() {
        return position;
    }
}
