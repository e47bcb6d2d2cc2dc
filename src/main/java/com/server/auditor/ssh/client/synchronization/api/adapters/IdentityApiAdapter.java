package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;

/**
 * Local changes to identities: new and edited rows are marked changed and deleted rows are marked
 * deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class IdentityApiAdapter extends ApiAdapterAbstract<IdentityDBModel, IdentityBulk> {

    public IdentityApiAdapter(IdentityDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(IdentityBulk.REMOTE_CREATOR::createItem);
    }
}
