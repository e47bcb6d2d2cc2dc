/*
 * Base row model for synced tables. It keeps the four sync columns, reads them from a cursor, and
 * writes all of them except the local id into ContentValues. It also gives subclasses null-aware
 * cursor readers. Subclasses call super(cursor) before reading their own columns and extend
 * super.toContentValues() with theirs, so that one row model covers both the common and the
 * table's columns.
 */
package com.server.auditor.ssh.client.f;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of a synced table: local id, server id (-1 until the first sync), status (0 synced,
 * 1 changed, 2 deleted) and the server's update time.
 */
public abstract class SyncBaseModel implements HostItem {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ID_ON_SERVER = "id_on_server";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_UPDATED_AT = "updated_at";

    public static final int STATUS_SYNCED = 0;
    public static final int STATUS_CHANGED = 1;
    public static final int STATUS_DELETED = 2;
    /**
     * New models start with this value, and it is written to id_on_server as -1, not as NULL.
     */
    public static final long NO_SERVER_ID = -1L;

    /**
     * Stays 0 for a model built in memory until setIdInDatabase is called or a cursor supplies
     * _id.
     */
    protected long mIdInDatabase;
    protected long mIdOnServer = NO_SERVER_ID;
    /**
     * A model built without a cursor starts as STATUS_SYNCED; it counts as changed only if a
     * caller sets STATUS_CHANGED.
     */
    protected int mStatus = STATUS_SYNCED;
    protected String mUpdatedAt;

    protected SyncBaseModel() {
    }

    /** Reads the common columns; any column the cursor lacks keeps its default. */
    protected SyncBaseModel(Cursor cursor) {
        // getColumnIndex returns -1 for a column not in the projection, so cursors with fewer
        // columns still work.
        int index = cursor.getColumnIndex(COLUMN_ID);
        if (index != -1 && !cursor.isNull(index)) {
            mIdInDatabase = cursor.getLong(index);
        }
        index = cursor.getColumnIndex(COLUMN_ID_ON_SERVER);
        if (index != -1 && !cursor.isNull(index)) {
            mIdOnServer = cursor.getLong(index);
        }
        index = cursor.getColumnIndex(COLUMN_STATUS);
        if (index != -1 && !cursor.isNull(index)) {
            mStatus = cursor.getInt(index);
        }
        index = cursor.getColumnIndex(COLUMN_UPDATED_AT);
        // There is no isNull check here: Cursor.getString on an SQL NULL returns null, which
        // leaves mUpdatedAt null.
        if (index != -1) {
            mUpdatedAt = cursor.getString(index);
        }
    }

    @Override
    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    @Override
    public void setIdInDatabase(long id) {
        mIdInDatabase = id;
    }

    @Override
    public long getIdOnServer() {
        return mIdOnServer;
    }

    public void setIdOnServer(long idOnServer) {
        mIdOnServer = idOnServer;
    }

    @Override
    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getUpdatedAtTime() {
        return mUpdatedAt;
    }

    public void setUpdatedAtTime(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    /** The row's values without the local id; subclasses add their own columns. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The status and update time follow; a null mUpdatedAt is written as SQL NULL.
        values.put(COLUMN_ID_ON_SERVER, mIdOnServer);
        values.put(COLUMN_STATUS, mStatus);
        values.put(COLUMN_UPDATED_AT, mUpdatedAt);
        return values;
    }

    // Cursor helpers for subclasses: a missing column or SQL NULL gives null.

    protected static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Each helper has the same rule: a missing column (-1) or NULL gives null, never a zero or
        // empty default.
        return index == -1 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    protected static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    protected static Integer getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    protected static Boolean getBoolean(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Only the stored value 1 is true: 0 or 5 give false, and NULL gives null.
        return index == -1 || cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }
}
