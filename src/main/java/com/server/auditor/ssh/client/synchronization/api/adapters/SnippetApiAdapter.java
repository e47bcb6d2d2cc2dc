package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;

/**
 * Local changes to snippets: new and edited rows are marked changed and deleted rows are marked
 * deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class SnippetApiAdapter extends ApiAdapterAbstract<SnippetDBModel, SnippetBulk> {

    public SnippetApiAdapter(SnippetDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(SnippetBulk.REMOTE_CREATOR::createItem);
    }
}
