/*
 * Holds one port-forwarding rule and moves it between a Cursor, ContentValues and an Android
 * Parcel. It also serves as the IPFRule that forwarding code reads through the overridden getters.
 * The host id and both ports are primitives, so every path that can meet a null maps it to 0. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, base sync fields
 * first.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A port-forwarding rule of a host; type is "Local Rule", "Remote Rule" or "Dynamic Rule".
 */
public class RuleDBModel extends SyncBaseModel implements IPFRule, Parcelable {

    /**
     * 0 stands for no host, because a null id from the constructor or the column is stored as 0.
     */
    private long mHostId;
    private String mType;
    private String mBoundAddress;
    private int mLocalPort;
    private String mHost;
    private int mRemotePort;
    private String mLabel;

    public RuleDBModel(Long hostId, String type, String boundAddress, int localPort, String host,
                       int remotePort, String label) {
        // Unboxing a null Long would throw, so an explicit 0 is used instead.
        mHostId = hostId == null ? 0 : hostId;
        mType = type;
        mBoundAddress = boundAddress;
        mLocalPort = localPort;
        mHost = host;
        mRemotePort = remotePort;
        mLabel = label;
    }

    public RuleDBModel(Cursor cursor) {
        super(cursor);
        Long hostId = getLong(cursor, "host_id");
        mHostId = hostId == null ? 0 : hostId;
        mType = getString(cursor, "type");
        mBoundAddress = getString(cursor, "bound_address");
        // Null port columns become 0 rather than throwing on unboxing.
        Integer localPort = getInt(cursor, "local_port");
        mLocalPort = localPort == null ? 0 : localPort;
        mHost = getString(cursor, "host");
        Integer remotePort = getInt(cursor, "remote_port");
        mRemotePort = remotePort == null ? 0 : remotePort;
        mLabel = getString(cursor, "label");
    }

    /**
     * The field order must match writeToParcel. The host id and ports use readLong and readInt
     * directly because they are never null here.
     */
    protected RuleDBModel(Parcel in) {
        mIdInDatabase = in.readLong();
        mIdOnServer = in.readLong();
        mStatus = in.readInt();
        mUpdatedAt = in.readString();
        mHostId = in.readLong();
        mType = in.readString();
        mBoundAddress = in.readString();
        mLocalPort = in.readInt();
        mHost = in.readString();
        mRemotePort = in.readInt();
        mLabel = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mIdInDatabase);
        dest.writeLong(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAt);
        dest.writeLong(mHostId);
        dest.writeString(mType);
        dest.writeString(mBoundAddress);
        dest.writeInt(mLocalPort);
        dest.writeString(mHost);
        dest.writeInt(mRemotePort);
        dest.writeString(mLabel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RuleDBModel> CREATOR = new Creator<RuleDBModel>() {
        @Override
        public RuleDBModel createFromParcel(Parcel in) {
            return new RuleDBModel(in);
        }

        @Override
        public RuleDBModel[] newArray(int size) {
            return new RuleDBModel[size];
        }
    };

    @Override
    public ContentValues toContentValues() {
        // A host id or port that was mapped to 0 is written as 0, not null, so a rule that is read
        // back keeps that value.
        ContentValues values = super.toContentValues();
        values.put("host_id", mHostId);
        values.put("type", mType);
        values.put("bound_address", mBoundAddress);
        values.put("local_port", mLocalPort);
        values.put("host", mHost);
        values.put("remote_port", mRemotePort);
        values.put("label", mLabel);
        return values;
    }

    @Override
    public long getHostId() {
        return mHostId;
    }

    public void setHostId(long hostId) {
        mHostId = hostId;
    }

    @Override
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public String getBoundAddress() {
        return mBoundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        mBoundAddress = boundAddress;
    }

    @Override
    public int getLocalPort() {
        return mLocalPort;
    }

    public void setLocalPort(int localPort) {
        mLocalPort = localPort;
    }

    @Override
    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    @Override
    public int getRemotePort() {
        return mRemotePort;
    }

    public void setRemotePort(int remotePort) {
        mRemotePort = remotePort;
    }

    /**
     * Unlike the other getters, this one is not declared by IPFRule.
     */
    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }
}
