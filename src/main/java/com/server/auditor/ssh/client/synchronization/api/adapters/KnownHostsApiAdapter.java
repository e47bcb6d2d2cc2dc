package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;

/**
 * Local changes to known hosts: new and edited rows are marked changed and deleted rows are marked
 * deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class KnownHostsApiAdapter extends ApiAdapterAbstract<KnownHostsDBModel, KnownHostBulk> {

    public KnownHostsApiAdapter(KnownHostsDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(KnownHostBulk.REMOTE_CREATOR::createItem);
    }
}
