package com.server.auditor.ssh.client.fragments.shortcuts;

/**
 * Asked to delete the key group at an adapter position.
 */
public interface DeleteListener {
    void onDelete(int position);
}
