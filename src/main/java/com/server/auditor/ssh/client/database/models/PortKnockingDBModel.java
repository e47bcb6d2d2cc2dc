/*
 * Moves a knock sequence between a Cursor, ContentValues and an Android Parcel. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order, base sync fields
 * first, so an instance passed between components comes back whole. Android rebuilds instances
 * through CREATOR.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * A stored knock sequence: its title, the expression ("port[:protocol],…") and the optional host
 * it knocks on.
 */
public class PortKnockingDBModel extends SyncBaseModel implements Parcelable {

    private String mTitle;
    private String mExpression;
    private Long mHostId;

    public PortKnockingDBModel(String title, String expression, Long hostId) {
        mTitle = title;
        mExpression = expression;
        mHostId = hostId;
    }

    public PortKnockingDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mExpression = getString(cursor, "expression");
        mHostId = getLong(cursor, "host_id");
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must be added at the same
     * position in both methods.
     */
    protected PortKnockingDBModel(Parcel in) {
        mIdInDatabase = in.readLong();
        mIdOnServer = in.readLong();
        mStatus = in.readInt();
        mUpdatedAt = in.readString();
        mTitle = in.readString();
        mExpression = in.readString();
        // Pairing readValue with writeValue keeps a null host id null, which readLong could not
        // do.
        mHostId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mIdInDatabase);
        dest.writeLong(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAt);
        dest.writeString(mTitle);
        dest.writeString(mExpression);
        dest.writeValue(mHostId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<PortKnockingDBModel> CREATOR = new Creator<PortKnockingDBModel>() {
        @Override
        public PortKnockingDBModel createFromParcel(Parcel in) {
            return new PortKnockingDBModel(in);
        }

        @Override
        public PortKnockingDBModel[] newArray(int size) {
            return new PortKnockingDBModel[size];
        }
    };

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("expression", mExpression);
        values.put("host_id", mHostId);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getExpression() {
        return mExpression;
    }

    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }
}
