/*
 * Converts a snippet-to-host link between a Cursor, the model and ContentValues. Equality and
 * hashing use the two ids alone, so links can be compared or kept in hash-based collections
 * without duplicates. Base sync fields, such as the local and server ids, take no part in
 * equality.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * Links a snippet to one of its default target hosts. Two links are equal when they join the same
 * snippet and host.
 */
public class SnippetHostDBModel extends SyncBaseModel {

    private long mSnippetId;
    private Long mHostId;

    public SnippetHostDBModel(long snippetId, Long hostId) {
        mSnippetId = snippetId;
        mHostId = hostId;
    }

    public SnippetHostDBModel(Cursor cursor) {
        super(cursor);
        Long snippetId = getLong(cursor, "snippet_id");
        // A null snippet_id becomes 0, while host_id stays nullable.
        mSnippetId = snippetId == null ? 0 : snippetId;
        mHostId = getLong(cursor, "host_id");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("snippet_id", mSnippetId);
        values.put("host_id", mHostId);
        return values;
    }

    public long getSnippetId() {
        return mSnippetId;
    }

    public void setSnippetId(long snippetId) {
        mSnippetId = snippetId;
    }

    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SnippetHostDBModel)) {
            return false;
        }
        SnippetHostDBModel other = (SnippetHostDBModel) o;
        // Snippet ids compare as primitives and host ids compare null-safely, so two links with
        // the same snippet and no host are equal.
        return mSnippetId == other.mSnippetId
                && (mHostId == null ? other.mHostId == null : mHostId.equals(other.mHostId));
    }

    @Override
    public int hashCode() {
        // Combines the snippet id's Long-style hash with the host id's hash; for snippet 5 and
        // host 7 this gives 31 * 5 + 7 = 162. Links that are equal by equals always get equal
        // hashes.
        return 31 * (int) (mSnippetId ^ (mSnippetId >>> 32)) + (mHostId == null ? 0 : mHostId.hashCode());
    }
}
