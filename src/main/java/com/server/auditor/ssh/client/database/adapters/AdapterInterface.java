package com.server.auditor.ssh.client.database.adapters;

import java.util.List;

/**
 * Read access the sync layer needs from a table adapter.
 */
public interface AdapterInterface<T> {

    List<T> getItemListWithExternalReferences(String selection);
}
