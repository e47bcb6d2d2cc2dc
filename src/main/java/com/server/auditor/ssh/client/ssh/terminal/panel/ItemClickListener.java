package com.server.auditor.ssh.client.ssh.terminal.panel;

/**
 * Tap on a side panel list row, by adapter position.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
