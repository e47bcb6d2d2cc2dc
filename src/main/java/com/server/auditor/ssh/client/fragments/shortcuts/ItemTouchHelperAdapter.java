package com.server.auditor.ssh.client.fragments.shortcuts;

/**
 * An adapter whose rows can be dragged to a new position.
 */
public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
}
