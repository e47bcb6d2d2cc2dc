/*
 * Records a typed command with a use count and a last-used time, stored alongside the sync fields
 * of SyncBaseModel. Entries built in code start with a count of 1. Rows read back restore both the
 * count and the time, and toContentValues writes all three columns.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * A command typed in a terminal, with how often and when it was last used; local only.
 */
public class CompletionDBModel extends SyncBaseModel {

    private String mCommand;
    /**
     * A model built in code starts at 1, so a freshly seen command counts as one use; the cursor
     * constructor replaces this value.
     */
    private Integer mUseCounter = 1;
    private long mUpdated;

    public CompletionDBModel(String command, long updated) {
        mCommand = command;
        mUpdated = updated;
    }

    public CompletionDBModel(Cursor cursor) {
        super(cursor);
        mCommand = getString(cursor, "command");
        mUseCounter = getInt(cursor, "use_counter");
        Long updated = getLong(cursor, "updated");
        // A missing or NULL updated column becomes 0, instead of failing when unboxed into the
        // primitive field.
        mUpdated = updated == null ? 0 : updated;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("command", mCommand);
        values.put("use_counter", mUseCounter);
        values.put("updated", mUpdated);
        return values;
    }

    public long getId() {
        // This is the base class's database id, exposed as a primitive long.
        return mIdInDatabase;
    }

    public String getCommand() {
        return mCommand;
    }

    public Integer getUseCounter() {
        return mUseCounter;
    }

    public void setUseCounter(Integer useCounter) {
        mUseCounter = useCounter;
    }

    public long getUpdated() {
        return mUpdated;
    }

    public void setUpdated(long updated) {
        mUpdated = updated;
    }
}
