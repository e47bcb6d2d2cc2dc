package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * Links a tag to a host.
 */
public class TagHostDBModel extends SyncBaseModel {

    private Long mHostId;
    private Long mTagId;

    public TagHostDBModel(long hostId, long tagId) {
        mHostId = hostId;
        mTagId = tagId;
    }

    public TagHostDBModel(Cursor cursor) {
        super(cursor);
        mHostId = getLong(cursor, "host_id");
        mTagId = getLong(cursor, "tag_id");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("host_id", mHostId);
        values.put("tag_id", mTagId);
        return values;
    }

    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }

    public Long getTagId() {
        return mTagId;
    }

    public void setTagId(Long tagId) {
        mTagId = tagId;
    }
}
