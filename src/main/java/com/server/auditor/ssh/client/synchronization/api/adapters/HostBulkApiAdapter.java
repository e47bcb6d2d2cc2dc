/*
 * Gathers hosts waiting for upload: changed rows with no local config are loaded with their
 * external references, and each becomes exactly one bulk item. The item creator is chosen per host
 * by whether it already has a server id.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.AdapterInterface;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;

import java.util.ArrayList;
import java.util.List;

public class HostBulkApiAdapter extends BulkApiAdapter<HostBulk, HostDBModel> {

    public HostBulkApiAdapter(AdapterInterface<HostDBModel> adapter,
                              BulkItemCreator<HostBulk, HostDBModel> componentCreator,
                              BulkItemCreator<HostBulk, HostDBModel> transformedCreator) {
        super(adapter, componentCreator, transformedCreator);
    }

    @Override
    public List<HostBulk> getUpdateModels() {

        // changed hosts (status 1) without a local config
        String query = String.format("%s = %s AND %s is NULL",
                "status",
                1,
                "local_config_id");
        // The formatted filter reads status = 1 AND local_config_id is NULL.
        List<HostDBModel> changedModels = mAdapter.getItemListWithExternalReferences(query);

        List<HostBulk> filteredModels = new ArrayList<HostBulk>(changedModels.size());
        for (HostDBModel model : changedModels) {
            // -1 marks a host never uploaded, which goes through mLocalCreator; any other server
            // id uses mRemoteCreator.
            if (model.getIdOnServer() == -1L) {
                filteredModels.add(mLocalCreator.createItem(model));
            } else {
                filteredModels.add(mRemoteCreator.createItem(model));
            }
        }
        return filteredModels;
    }
}
