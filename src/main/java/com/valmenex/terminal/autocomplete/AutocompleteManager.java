/*
 * Keeps four completion sources in one shared instance that is created on the first getInstance
 * call. Each setter replaces the stored source, and the matching getter returns the last one
 * stored, or null if none has been set yet.
 */
package com.valmenex.terminal.autocomplete;

import com.valmenex.terminal.completion.CompletionSource;

/**
 * Holds the completion sources the terminal's autocomplete draws its candidates from.
 */
public final class AutocompleteManager {

    private static AutocompleteManager instance;

    /**
     * All four fields start as null and can be set back to null.
     */
    private CompletionSource snippetSource;
    private CompletionSource historySource;
    private CompletionSource dictionarySource;
    private CompletionSource vendorDictionarySource;

    private AutocompleteManager() {
    }

    /**
     * Synchronised so that concurrent first calls still create only one instance.
     */
    public static synchronized AutocompleteManager getInstance() {
        if (instance == null) {
            instance = new AutocompleteManager();
        }
        return instance;
    }

    public void setSnippetSource(CompletionSource source) {
        snippetSource = source;
    }

    public void setHistorySource(CompletionSource source) {
        historySource = source;
    }

    public void setDictionarySource(CompletionSource source) {
        dictionarySource = source;
    }

    /**
     * Commands of a device vendor's CLI (used for RouterOS hosts).
     */
    public void setVendorDictionarySource(CompletionSource source) {
        vendorDictionarySource = source;
    }

    public CompletionSource getSnippetSource() {
        return snippetSource;
    }

    public CompletionSource getHistorySource() {
        return historySource;
    }

    public CompletionSource getDictionarySource() {
        return dictionarySource;
    }

    public CompletionSource getVendorDictionarySource() {
        return vendorDictionarySource;
    }
}
