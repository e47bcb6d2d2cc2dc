/*
 * Row reordering hook; the implementation reports whether it moved the item.
 */
package com.server.auditor.ssh.client.fragments.snippets;

interface ItemMoveCallback {
    boolean onItemMove(int fromPosition, int toPosition);
}
