package com.server.auditor.ssh.client.f;

/**
 * Actions a list screen hands to its controller: open one item by local id, or delete a set.
 */
public interface ConnectionActionListener {

    void onItemSelected(long id);

    void deleteItems(long[] ids);
}
