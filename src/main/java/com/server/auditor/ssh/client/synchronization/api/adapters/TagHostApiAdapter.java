package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;

/**
 * Local changes to tag-to-host links: new and edited rows are marked changed and deleted rows are
 * marked deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class TagHostApiAdapter extends ApiAdapterAbstract<TagHostDBModel, TagHostBulk> {

    public TagHostApiAdapter(TagHostDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(TagHostBulk.REMOTE_CREATOR::createItem);
    }
}
