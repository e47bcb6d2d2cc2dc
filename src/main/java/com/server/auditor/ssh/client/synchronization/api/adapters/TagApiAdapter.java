package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;

/**
 * Local changes to tags: new and edited rows are marked changed and deleted rows are marked
 * deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class TagApiAdapter extends ApiAdapterAbstract<TagDBModel, Tag> {

    public TagApiAdapter(TagDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(Tag.REMOTE_CREATOR::createItem);
    }
}
