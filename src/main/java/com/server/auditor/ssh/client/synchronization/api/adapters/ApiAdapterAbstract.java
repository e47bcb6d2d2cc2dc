/*
 * Records local creates, edits and deletes of a synced model through a database adapter, tagging
 * rows with a sync status (1 changed, 2 deleted) so a later synchronization can send them. The
 * database adapter must be set before any item method, and the converter before putItem, since
 * both fields are used without null checks.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.f.HostItem;

public abstract class ApiAdapterAbstract<T extends SyncBaseModel & HostItem, Ta> {

    private DbAdapterAbstract<T> mDBAdapter;
    private ConverterToApi<T, Ta> mConverter;

    /**
     *
     * if model has idOnServer = -1, it is removed from the local db
     * if model has idOnServer != -1 it changes status, so that the model is deleted later
     * (after synchronization)
     */
    public void deleteItem(T model){
        if (model == null){
            return;
        }
        Long idOnServer = model.getIdOnServer();
        int id = (int) model.getIdInDatabase();
        // A model without a server id is looked up by its local id, so the stored row's server id
        // decides the branch below.
        if (idOnServer == null){
            idOnServer = mDBAdapter.getItemByLocalId(id).getIdOnServer();
        }

        // -1 means the row never reached the server, so it is dropped outright; any other id keeps
        // the row as status 2 until sync deletes it remotely.
        if (idOnServer != -1){
            // status 2: marked as deleted
            model.setStatus(2);
            mDBAdapter.editByLocalId(id, model);
        }
        else{
            mDBAdapter.removeItemByLocalId(id);
        }
    }

    public Long postItem(T model){
        // status 1: changed
        model.setStatus(1);
        Long id = mDBAdapter.add(model);
        model.setIdInDatabase(id);
        return id;
    }

    public int putItem(T model){
        if (model == null){
            return -1;
        }
        int id = (int) model.getIdInDatabase();
        model.setStatus(1);
        int result = mDBAdapter.editByLocalId(id, model);
        mConverter.toApiModel(model);

        return result;
    }

    public void setDBAdapter(DbAdapterAbstract<T> adapter){
        mDBAdapter = adapter;
    }

    public void setToApiConverter(ConverterToApi<T, Ta> converter){
        mConverter = converter;
    }

    public interface ConverterToApi<T, To>{
        To toApiModel(T from);
    }
}
