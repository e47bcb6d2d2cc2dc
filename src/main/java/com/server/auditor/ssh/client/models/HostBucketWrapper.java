/*
 * Presents an S3 bucket as a Host whose address and alias are the bucket name, keeping the S3
 * connection alongside; its parcel form is Host's followed by that connection.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;

import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

/**
 * An Amazon S3 bucket shown as a host of type none in the SFTP panes.
 */
public class HostBucketWrapper extends Host {

    private SftpFragment.S3Connection mS3Connection;

    public HostBucketWrapper(SftpFragment.S3Connection s3Connection) {
        // The cast selects Host(String) over the Parcel constructor, which a bare null would also
        // match.
        super((String) null);
        mS3Connection = s3Connection;
        // Without a connection or a bucket, the address and alias stay null.
        if (s3Connection != null && s3Connection.getBucket() != null) {
            mHost = s3Connection.getBucket().getName();
            mAlias = mHost;
        }
    }

    protected HostBucketWrapper(Parcel in) {
        super(in);
        // Read after the Host fields, matching the order in which writeToParcel appends it.
        mS3Connection = in.readParcelable(SftpFragment.S3Connection.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mS3Connection, flags);
    }

    public static final Creator<HostBucketWrapper> CREATOR = new Creator<HostBucketWrapper>() {
        @Override
        public HostBucketWrapper createFromParcel(Parcel in) {
            return new HostBucketWrapper(in);
        }

        @Override
        public HostBucketWrapper[] newArray(int size) {
            return new HostBucketWrapper[size];
        }
    };

    public SftpFragment.S3Connection getS3Connection() {
        return mS3Connection;
    }
}
