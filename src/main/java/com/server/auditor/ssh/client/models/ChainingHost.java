/*
 * Parcelable holder of an ordered jump-host list, a header and the owning ssh config id. The list
 * starts empty, and setHostList copies its argument or puts an empty list in place of null.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The jump hosts an ssh connection passes through, in order, with a header for display.
 */
public class ChainingHost implements Parcelable {

    private String mHeader;
    private ArrayList<Host> mHostList = new ArrayList<>();
    /** Local id of the ssh config the chain belongs to; null until that config is stored. */
    private Long mSshConfigId;

    public ChainingHost() {
    }

    public ChainingHost(String header, List<Host> hostList) {
        mHeader = header;
        setHostList(hostList);
    }

    protected ChainingHost(Parcel in) {
        mHeader = in.readString();
        in.readTypedList(mHostList, Host.CREATOR);
        // readValue and writeValue carry a null id through as null. The read order must match
        // writeToParcel: header, then hosts, then id.
        mSshConfigId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mHeader);
        dest.writeTypedList(mHostList);
        dest.writeValue(mSshConfigId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChainingHost> CREATOR = new Creator<ChainingHost>() {
        @Override
        public ChainingHost createFromParcel(Parcel in) {
            return new ChainingHost(in);
        }

        @Override
        public ChainingHost[] newArray(int size) {
            return new ChainingHost[size];
        }
    };

    public String getHeader() {
        return mHeader;
    }

    /**
     * Returns the held list itself, so a caller's changes alter this chain.
     */
    public ArrayList<Host> getHostList() {
        return mHostList;
    }

    public void setHostList(List<Host> hostList) {
        mHostList = hostList == null ? new ArrayList<Host>() : new ArrayList<>(hostList);
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }
}
