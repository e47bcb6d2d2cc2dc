/*
 * Callbacks a row raises on click, long click and selection, each given the row position and a
 * check listener; the last two return a boolean.
 */
package com.server.auditor.ssh.client.fragments.hosts;

public interface ItemActionListener {
    void onItemClick(int position,
                     OnCheckListener checkListener);
    boolean onItemLongClick(int position,
                     OnCheckListener checkListener);
    boolean onItemSelected(int position,
                     OnCheckListener checkListener);
}
