package com.server.auditor.ssh.client.fragments.shortcuts;

/**
 * Asked to start dragging a key group row.
 */
public interface DragStartListener {
    void onStartDrag(ShortcutGroupsAdapter.ShortcutGroupHolder holder);
}
