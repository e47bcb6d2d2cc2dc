package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;

/**
 * Local changes to port knockings: new and edited rows are marked changed and deleted rows are
 * marked deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class PortKnockingApiAdapter extends ApiAdapterAbstract<PortKnockingDBModel, PortKnockingBulk> {

    public PortKnockingApiAdapter(PortKnockingDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(PortKnockingBulk.REMOTE_CREATOR::createItem);
    }
}
