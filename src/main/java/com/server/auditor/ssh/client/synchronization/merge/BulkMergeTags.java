/*
 * Subclass of the generic bulk merge for tags. It names the tag adapter, takes the tags ids from a
 * delete set, and builds each local model from the label alone.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;

import java.util.List;

/**
 * Merges downloaded tags.
 */
public class BulkMergeTags extends BulkMergeBase<TagFullData, TagDBModel> {

    public BulkMergeTags() {
        super(TagFullData.class);
    }

    @Override
    protected TagDBAdapter getAdapter() {
        return AppComponent.getInstance().getTagDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.tags;
    }

    @Override
    protected TagDBModel createModel(TagFullData data, TagDBModel existing) {
        // The stored model is not consulted, so a tag is rebuilt from its downloaded label alone.
        return new TagDBModel(data.label);
    }
}
