package com.valmenex.terminal.session;

/**
 * {@link SnippetListener} can be used for receiving snippet execution results.
 */
public interface SnippetListener {
    void onSnippetExecutionResult(String result);
}
