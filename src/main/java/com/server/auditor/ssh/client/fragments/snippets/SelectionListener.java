/*
 * Callbacks a host picker fires when its selection action mode starts and ends.
 */
package com.server.auditor.ssh.client.fragments.snippets;

public interface SelectionListener {
    void onSelectionStarted();
    void onSelectionEnded();
}
