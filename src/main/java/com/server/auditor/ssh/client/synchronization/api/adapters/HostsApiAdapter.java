package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithForeign;

/**
 * Local changes to hosts: new and edited rows are marked changed and deleted rows are marked
 * deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class HostsApiAdapter extends ApiAdapterAbstract<HostDBModel, HostWithForeign> {

    public HostsApiAdapter(HostsDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(adapter::getModelForApi);
    }
}
