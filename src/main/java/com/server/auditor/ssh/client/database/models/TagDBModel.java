package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * A tag; titles are unique in the table. The selection flag is UI state and is not stored. Tags
 * sort by title, ignoring case.
 */
public class TagDBModel extends SyncBaseModel implements Comparable<TagDBModel> {

    private String mTitle;
    private boolean mSelected;

    public TagDBModel(String title) {
        mTitle = title;
    }

    public TagDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public int compareTo(TagDBModel other) {
        String title = mTitle == null ? "" : mTitle;
        String otherTitle = other.mTitle == null ? "" : other.mTitle;
        return title.compareToIgnoreCase(otherTitle);
    }
}
