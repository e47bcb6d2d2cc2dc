package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulk;

/**
 * Local changes to ssh keys: new and edited rows are marked changed and deleted rows are marked
 * deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class SshKeyApiAdapter extends ApiAdapterAbstract<SshKeyDBModel, SshKeyBulk> {

    public SshKeyApiAdapter(SshKeyDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(SshKeyBulk.REMOTE_CREATOR::createItem);
    }
}
