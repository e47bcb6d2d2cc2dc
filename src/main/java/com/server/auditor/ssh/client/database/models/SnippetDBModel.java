/*
 * Moves a snippet between a Cursor, ContentValues and an Android Parcel; all three carry the
 * title, the script and the close-after-run flag. The Parcel constructor reads the base sync
 * fields and then its own fields, in the same order writeToParcel writes them.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * A stored snippet: a title, the script to run, and whether its session closes after the run.
 */
public class SnippetDBModel extends SyncBaseModel implements Parcelable {

    private String mTitle;
    private String mExpression;
    private boolean mCloseAfterRun;

    /**
     * Delegates with the close-after-run flag set to false.
     */
    public SnippetDBModel(String title, String expression) {
        this(title, expression, false);
    }

    public SnippetDBModel(String title, String expression, boolean closeAfterRun) {
        mTitle = title;
        mExpression = expression;
        mCloseAfterRun = closeAfterRun;
    }

    public SnippetDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mExpression = getString(cursor, "expression");
        // A null close_after_run column reads as false.
        mCloseAfterRun = Boolean.TRUE.equals(getBoolean(cursor, "close_after_run"));
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, or later fields shift into
     * the wrong members.
     */
    protected SnippetDBModel(Parcel in) {
        mIdInDatabase = in.readLong();
        mIdOnServer = in.readLong();
        mStatus = in.readInt();
        mUpdatedAt = in.readString();
        mTitle = in.readString();
        mExpression = in.readString();
        // The flag crosses the Parcel as an int: 1 means true and any other value means false.
        mCloseAfterRun = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mIdInDatabase);
        dest.writeLong(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAt);
        dest.writeString(mTitle);
        dest.writeString(mExpression);
        dest.writeInt(mCloseAfterRun ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SnippetDBModel> CREATOR = new Creator<SnippetDBModel>() {
        @Override
        public SnippetDBModel createFromParcel(Parcel in) {
            return new SnippetDBModel(in);
        }

        @Override
        public SnippetDBModel[] newArray(int size) {
            return new SnippetDBModel[size];
        }
    };

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("expression", mExpression);
        values.put("close_after_run", mCloseAfterRun);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getExpression() {
        return mExpression;
    }

    public boolean getCloseAfterRunDefault() {
        return mCloseAfterRun;
    }
}
