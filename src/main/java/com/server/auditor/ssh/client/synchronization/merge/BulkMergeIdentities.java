/*
 * Builds each downloaded identity from its username, password, label and visibility. The SSH key's
 * server id is mapped to a local id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;

import java.util.List;

/**
 * Merges downloaded identities; a key reference that is not here is dropped.
 */
public class BulkMergeIdentities extends BulkMergeBase<IdentityFullData, IdentityDBModel> {

    public BulkMergeIdentities() {
        super(IdentityFullData.class);
    }

    @Override
    protected IdentityDBAdapter getAdapter() {
        return AppComponent.getInstance().getIdentityDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.identities;
    }

    @Override
    protected IdentityDBModel createModel(IdentityFullData data, IdentityDBModel existing) {
        // A missing visibility flag counts as visible; only an explicit false hides the identity.
        IdentityDBModel model = new IdentityDBModel(data.username, data.password, data.label,
                data.isVisible == null || data.isVisible);
        Long sshKeyId = toLocalId(AppComponent.getInstance().getSshKeyDBAdapter(), data.sshKey);
        // setSshKeyId is called only when the key has a local row. An unknown or absent key leaves
        // the model's key id as the constructor set it.
        if (sshKeyId != null) {
            model.setSshKeyId(sshKeyId);
        }
        return model;
    }
}
