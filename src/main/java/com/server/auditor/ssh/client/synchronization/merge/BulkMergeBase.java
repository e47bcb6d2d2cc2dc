package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.annotations.Encrypted;
import com.server.auditor.ssh.client.crypto.AnnotatedFieldCrypter;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Merges the downloaded records of one table into the local table.
 * <p>
 * Each record is decrypted, its references turned into local ids, and written over the row with
 * its server id (or, in the answer to an upload, the row it was uploaded from); otherwise it is
 * added. The row then counts as synced. A row deleted here is left alone until its deletion is
 * uploaded, and a record that cannot be decrypted is skipped. Rows whose server ids are in the
 * delete set are removed. A first merge gets every record of the account, so it also removes the
 * synced, unchanged rows the answer no longer has.
 */
public abstract class BulkMergeBase<F extends FullDataItem, D extends SyncBaseModel> {

    private final Class<F> mDataClass;
    private final AnnotatedFieldCrypter mCrypter =
            new AnnotatedFieldCrypter(new LegacyStringCipher());

    protected BulkMergeBase(Class<F> dataClass) {
        mDataClass = dataClass;
    }

    protected abstract DbAdapterAbstract<D> getAdapter();

    /** This table's list in the delete set; null when the set has none. */
    protected abstract List<Long> getDeletedIds(DeleteSet deleteSet);

    /**
     * The row for a decrypted record, with local ids for its references. existing is the row it
     * replaces, or null. Null when the record cannot be stored (a required reference is missing).
     */
    protected abstract D createModel(F data, D existing);

    public void merge(List<F> items, DeleteSet deleteSet, SyncIntentService.MergeType mergeType) {
        DbAdapterAbstract<D> adapter = getAdapter();
        if (items != null) {
            for (F item : items) {
                mergeItem(adapter, item);
            }
            if (mergeType == SyncIntentService.MergeType.FirstMerge) {
                removeRowsMissingFrom(adapter, items);
            }
        }
        List<Long> deletedIds = deleteSet == null ? null : getDeletedIds(deleteSet);
        if (deletedIds != null) {
            for (Long remoteId : deletedIds) {
                if (remoteId != null) {
                    adapter.removeItemByRemoteId(remoteId);
                }
            }
        }
    }

    private void mergeItem(DbAdapterAbstract<D> adapter, F item) {
        if (item == null || item.id == null) {
            return;
        }
        D existing = adapter.getItemByRemoteId(item.id);
        if (existing == null && item.localId != null) {
            D uploaded = adapter.getItemByLocalId(item.localId);
            if (uploaded != null && uploaded.getIdOnServer() == SyncBaseModel.NO_SERVER_ID) {
                existing = uploaded;
            }
        }
        if (existing != null && existing.getStatus() == SyncBaseModel.STATUS_DELETED) {
            return;
        }
        F data = decrypt(item);
        if (data == null) {
            Timber.w("Skipped %s %d: not decryptable", mDataClass.getSimpleName(), item.id);
            return;
        }
        D model = createModel(data, existing);
        if (model == null) {
            return;
        }
        model.setIdOnServer(item.id);
        model.setStatus(SyncBaseModel.STATUS_SYNCED);
        model.setUpdatedAtTime(item.updatedAt);
        if (existing != null) {
            adapter.editByLocalId(existing.getIdInDatabase(), model);
        } else {
            adapter.add(model);
        }
    }

    private void removeRowsMissingFrom(DbAdapterAbstract<D> adapter, List<F> items) {
        Set<Long> remoteIds = new HashSet<>();
        for (F item : items) {
            if (item != null && item.id != null) {
                remoteIds.add(item.id);
            }
        }
        List<D> syncedRows = adapter.getItemList(
                SyncBaseModel.COLUMN_STATUS + "=? AND " + SyncBaseModel.COLUMN_ID_ON_SERVER + "!=?",
                String.valueOf(SyncBaseModel.STATUS_SYNCED),
                String.valueOf(SyncBaseModel.NO_SERVER_ID));
        for (D row : syncedRows) {
            if (!remoteIds.contains(row.getIdOnServer())) {
                adapter.removeItemByLocalId(row.getIdInDatabase());
            }
        }
    }

    /**
     * Decrypts the record in place; null when a field does not decrypt. The crypter counts a null
     * field as a failure, so null fields go through as empty text and are set back to null.
     */
    private F decrypt(F item) {
        List<Field> nullFields = new ArrayList<>();
        try {
            for (Field field : mDataClass.getFields()) {
                if (field.isAnnotationPresent(Encrypted.class) && field.getType() == String.class
                        && field.get(item) == null) {
                    field.set(item, "");
                    nullFields.add(field);
                }
            }
            F decrypted = mCrypter.decryptFields(item, mDataClass);
            for (Field field : nullFields) {
                field.set(item, null);
            }
            return decrypted;
        } catch (IllegalAccessException e) {
            Timber.e(e);
            return null;
        }
    }

    /** The local id of the row with this server id; null when there is none. */
    protected static Long toLocalId(DbAdapterAbstract<?> adapter, Long remoteId) {
        if (remoteId == null) {
            return null;
        }
        SyncBaseModel row = adapter.getItemByRemoteId(remoteId);
        return row == null ? null : row.getIdInDatabase();
    }
}
