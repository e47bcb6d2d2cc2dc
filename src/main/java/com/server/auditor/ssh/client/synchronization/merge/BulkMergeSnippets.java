/*
 * Builds each downloaded snippet from its label and script. There are no references to map, and
 * nothing is kept from the row it replaces.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;

import java.util.List;

/**
 * Merges downloaded snippets.
 */
public class BulkMergeSnippets extends BulkMergeBase<SnippetFullData, SnippetDBModel> {

    public BulkMergeSnippets() {
        super(SnippetFullData.class);
    }

    @Override
    protected SnippetDBAdapter getAdapter() {
        return AppComponent.getInstance().getSnippetDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        // May be null; the base then removes nothing by server id.
        return deleteSet.snippets;
    }

    @Override
    protected SnippetDBModel createModel(SnippetFullData data, SnippetDBModel existing) {
        // Boolean.TRUE.equals treats a missing close-after-run flag as false instead of failing
        // when a null is unboxed.
        return new SnippetDBModel(data.label, data.script, Boolean.TRUE.equals(data.closeAfterRun));
    }
}
