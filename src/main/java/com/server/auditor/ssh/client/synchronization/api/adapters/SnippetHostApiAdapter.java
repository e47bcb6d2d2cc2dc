package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;

/**
 * Local changes to snippet-to-host links: new and edited rows are marked changed and deleted rows
 * are marked deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class SnippetHostApiAdapter extends ApiAdapterAbstract<SnippetHostDBModel, SnippetHostBulk> {

    public SnippetHostApiAdapter(SnippetHostDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(SnippetHostBulk.REMOTE_CREATOR::createItem);
    }
}
