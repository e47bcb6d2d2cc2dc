/*
 * Builds each downloaded snippet-to-host link from the local ids of its snippet and host.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostFullData;

import java.util.List;

/**
 * Merges downloaded snippet-to-host links; a link whose snippet or host is not here is skipped.
 */
public class BulkMergeSnippetHosts extends BulkMergeBase<SnippetHostFullData, SnippetHostDBModel> {

    public BulkMergeSnippetHosts() {
        super(SnippetHostFullData.class);
    }

    @Override
    protected SnippetHostDBAdapter getAdapter() {
        return AppComponent.getInstance().getSnippetHostDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.snippetHosts;
    }

    @Override
    protected SnippetHostDBModel createModel(SnippetHostFullData data, SnippetHostDBModel existing) {
        AppComponent component = AppComponent.getInstance();
        // Null both when the reference is null and when no local row has that server id.
        Long snippetId = toLocalId(component.getSnippetDBAdapter(), data.snippet);
        Long hostId = toLocalId(component.getHostsDBAdapter(), data.host);
        // The snippet is required, but the host may be absent. A null host reference is kept as a
        // null host id. A host reference with no local row skips the link: if host 5 is unknown
        // here, hostId is null while data.host is not, so nothing is stored.
        if (snippetId == null || (data.host != null && hostId == null)) {
            return null;
        }
        return new SnippetHostDBModel(snippetId, hostId);
    }
}
