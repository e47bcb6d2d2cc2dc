package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.server.auditor.ssh.client.database.DatabaseProvider;
import com.server.auditor.ssh.client.f.SyncBaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the table adapters: reads and writes one table of {@link DatabaseProvider} through the
 * content resolver. Status 1 marks a changed row, status 2 a deleted one waiting for upload, and
 * id_on_server -1 a row the server has never seen.
 */
public abstract class DbAdapterAbstract<T extends SyncBaseModel> implements AdapterInterface<T> {

    protected ContentResolver mContentResolver;

    public DbAdapterAbstract(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    protected abstract String getTable();

    public abstract T createItemFromCursor(Cursor cursor);

    /**
     * Builds the item with its foreign keys turned into server ids where the referenced rows have
     * one, for upload.
     */
    public abstract T createItemFromCursorWithExternalReferences(Cursor cursor);

    protected Uri getContentUri() {
        return DatabaseProvider.getContentUri(getTable());
    }

    protected Uri getViewContentUri(String view) {
        return DatabaseProvider.getContentUri(view);
    }

    public T getItemByLocalId(long localId) {
        Cursor cursor = mContentResolver.query(ContentUris.withAppendedId(getContentUri(), localId),
                null, null, null, null);
        return firstItem(cursor);
    }

    public T getItemByRemoteId(long remoteId) {
        return getFirstItem(SyncBaseModel.COLUMN_ID_ON_SERVER + "=?", String.valueOf(remoteId));
    }

    /** All rows matching the selection; null selects every row. */
    public List<T> getItemList(String selection) {
        return getItemList(selection, (String[]) null);
    }

    public List<T> getItemListWhichNotDeleted() {
        return getItemList(SyncBaseModel.COLUMN_STATUS + "!=?",
                String.valueOf(SyncBaseModel.STATUS_DELETED));
    }

    /** Rows deleted locally whose deletion has not reached the server yet. */
    public List<T> getItemListDeleteFailed() {
        return getItemList(SyncBaseModel.COLUMN_STATUS + "=?",
                String.valueOf(SyncBaseModel.STATUS_DELETED));
    }

    @Override
    public List<T> getItemListWithExternalReferences(String selection) {
        List<T> list = new ArrayList<>();
        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, null, null);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(createItemFromCursorWithExternalReferences(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public int getItemCount(String selection) {
        return getItemCount(selection, (String[]) null);
    }

    /** Inserts the item and returns its new local id. */
    public Long add(T item) {
        Uri uri = mContentResolver.insert(getContentUri(), item.toContentValues());
        return uri == null ? null : ContentUris.parseId(uri);
    }

    public int editByLocalId(long localId, T item) {
        return editByLocalId(localId, item.toContentValues());
    }

    public int editByLocalId(long localId, ContentValues values) {
        return mContentResolver.update(ContentUris.withAppendedId(getContentUri(), localId),
                values, null, null);
    }

    public void removeItemByLocalId(long localId) {
        mContentResolver.delete(ContentUris.withAppendedId(getContentUri(), localId), null, null);
    }

    public void removeItemByRemoteId(long remoteId) {
        mContentResolver.delete(getContentUri(), SyncBaseModel.COLUMN_ID_ON_SERVER + "=?",
                new String[]{String.valueOf(remoteId)});
    }

    /** Deletes the rows matching the selection (null deletes all) and returns their count. */
    public int remove(String selection) {
        return mContentResolver.delete(getContentUri(), selection, null);
    }

    public void deleteAllItems() {
        remove(null);
    }

    public void bulkInsert(ContentValues[] values) {
        mContentResolver.bulkInsert(getContentUri(), values);
    }

    /** Server ids of the rows deleted locally that the server still has. */
    public List<Long> getDeletedRemoteId() {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = mContentResolver.query(getContentUri(),
                new String[]{SyncBaseModel.COLUMN_ID_ON_SERVER},
                SyncBaseModel.COLUMN_STATUS + "=? AND " + SyncBaseModel.COLUMN_ID_ON_SERVER + "!=?",
                new String[]{String.valueOf(SyncBaseModel.STATUS_DELETED),
                        String.valueOf(SyncBaseModel.NO_SERVER_ID)}, null);
        if (cursor == null) {
            return ids;
        }
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /** Marks every row that is not deleted as changed, so the next sync uploads the whole table. */
    public void markTableAsUpdateFailed() {
        ContentValues values = new ContentValues();
        values.put(SyncBaseModel.COLUMN_STATUS, SyncBaseModel.STATUS_CHANGED);
        mContentResolver.update(getContentUri(), values, SyncBaseModel.COLUMN_STATUS + "!=?",
                new String[]{String.valueOf(SyncBaseModel.STATUS_DELETED)});
    }

    /** Rows matching a selection whose '?' are bound to the arguments. */
    public List<T> getItemList(String selection, String... selectionArgs) {
        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, selectionArgs, null);
        List<T> list = new ArrayList<>();
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(createItemFromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    protected T getFirstItem(String selection, String... selectionArgs) {
        return firstItem(mContentResolver.query(getContentUri(), null, selection, selectionArgs, null));
    }

    public int getItemCount(String selection, String... selectionArgs) {
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{"count(*)"},
                selection, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The server id of the referenced row when it has one, otherwise the local id itself (the
     * upload then names the row by its local id). Null stays null.
     */
    protected static Long toRemoteReference(DbAdapterAbstract<?> adapter, Long localId) {
        if (localId == null) {
            return null;
        }
        SyncBaseModel referenced = adapter.getItemByLocalId(localId);
        if (referenced != null && referenced.getIdOnServer() != SyncBaseModel.NO_SERVER_ID) {
            return referenced.getIdOnServer();
        }
        return localId;
    }

    private T firstItem(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? createItemFromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
