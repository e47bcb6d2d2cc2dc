/*
 * Subclass of the generic bulk merge for the links between tags and hosts. It names the tag-host
 * adapter and takes the tagHosts ids from a delete set. createModel resolves both server
 * references of a link to local ids and builds a model only when both resolve.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;

import java.util.List;

/**
 * Merges downloaded tag-to-host links; a link whose tag or host is not here is skipped.
 */
public class BulkMergeTagHosts extends BulkMergeBase<TagHostFullData, TagHostDBModel> {

    public BulkMergeTagHosts() {
        super(TagHostFullData.class);
    }

    @Override
    protected TagHostDBAdapter getAdapter() {
        return AppComponent.getInstance().getTagHostDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.tagHosts;
    }

    @Override
    protected TagHostDBModel createModel(TagHostFullData data, TagHostDBModel existing) {
        AppComponent component = AppComponent.getInstance();
        // Both references are looked up before the check, so a link with a missing host or a
        // missing tag ends the same way.
        Long hostId = toLocalId(component.getHostsDBAdapter(), data.host);
        Long tagId = toLocalId(component.getTagDBAdapter(), data.tag);
        // A null here means the referenced row has no local id, and returning null gives the base
        // no model for this link.
        if (hostId == null || tagId == null) {
            return null;
        }
        return new TagHostDBModel(hostId, tagId);
    }
}
