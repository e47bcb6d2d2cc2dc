package com.valmenex.terminal.completion;

import java.util.List;

/**
 * A list of completion candidates (snippets, history, dictionaries).
 */
public interface CompletionSource {

    List<SearchMatch> getItems();
}
