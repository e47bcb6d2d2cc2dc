package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.AdapterInterface;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.f.SyncBaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the changed rows of one table for the bulk upload. Rows the server has never seen go
 * through the local creator (named by local id), the others through the remote creator (named by
 * server id).
 */
public class BulkApiAdapter<T, D extends SyncBaseModel> {

    protected AdapterInterface<D> mAdapter;
    protected BulkItemCreator<T, D> mLocalCreator;
    protected BulkItemCreator<T, D> mRemoteCreator;

    public BulkApiAdapter(AdapterInterface<D> adapter, BulkItemCreator<T, D> localCreator,
                          BulkItemCreator<T, D> remoteCreator) {
        mAdapter = adapter;
        mLocalCreator = localCreator;
        mRemoteCreator = remoteCreator;
    }

    /** The rows with status 1 (changed), their references given as server ids where known. */
    public List<T> getUpdateModels() {
        List<D> changedModels = mAdapter.getItemListWithExternalReferences(
                SyncBaseModel.COLUMN_STATUS + " = " + SyncBaseModel.STATUS_CHANGED);
        List<T> items = new ArrayList<>(changedModels.size());
        for (D model : changedModels) {
            if (model.getIdOnServer() == SyncBaseModel.NO_SERVER_ID) {
                items.add(mLocalCreator.createItem(model));
            } else {
                items.add(mRemoteCreator.createItem(model));
            }
        }
        return items;
    }

    /**
     * A reference for the upload: the id itself when a row with that server id exists here,
     * otherwise "<setName>/<id>", which names a row uploaded in the same request by its local id.
     * Null stays null.
     */
    public static Object toBulkReference(DbAdapterAbstract<?> adapter, Long id, String setName) {
        if (id == null) {
            return null;
        }
        if (adapter.getItemByRemoteId(id) == null) {
            return String.format("%s/%s", setName, id);
        }
        return id;
    }

    public interface BulkItemCreator<T, D> {
        T createItem(D model);
    }
}
