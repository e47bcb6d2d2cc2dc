package com.server.auditor.ssh.client.ssh.terminal.panel;

/**
 * Long press on a side panel list row, which starts selection mode. Returns true when consumed.
 */
public interface SelectionModeListener {
    boolean onItemLongClick(int position);
}
