package com.valmenex.terminal.completion;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One completion candidate: a command text with its rating, optionally tied to a snippet or to a
 * history entry.
 */
public class SearchMatch {

    private static final long NO_ID = -1;

    private final String text;
    private final int rating;
    private final long snippetId;
    private final long historyId;

    public SearchMatch(String text, int rating) {
        this(text, rating, NO_ID, NO_ID);
    }

    public SearchMatch(String text, int rating, long snippetId) {
        this(text, rating, snippetId, NO_ID);
    }

    public SearchMatch(long historyId, String text, int useCounter) {
        this(text, useCounter, NO_ID, historyId);
    }

    private SearchMatch(String text, int rating, long snippetId, long historyId) {
        this.text = text == null ? "" : text;
        this.rating = rating;
        this.snippetId = snippetId;
        this.historyId = historyId;
    }

    public int getRating() {
        return rating;
    }

    public boolean isSnippet() {
        return snippetId != NO_ID;
    }

    /**
     * The leading parts of this command that end where the pattern matches, e.g. "git " for
     * "git commit" with the pattern "\w+\s+". Each part keeps this match's rating and ids.
     */
    public List<SearchMatch> getWordMatches(Pattern pattern) {
        List<SearchMatch> result = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int end = matcher.end();
            if (end > 0 && end < text.length()) {
                result.add(new SearchMatch(text.substring(0, end), rating, snippetId, historyId));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return text;
    }
}
