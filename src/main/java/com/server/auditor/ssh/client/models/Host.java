/*
 * Models a saved host as a Connection plus its group, last connection and interaction dates and a
 * use counter. The constructors narrow down to the eight-argument one, which fills the inherited
 * fields and leaves the type null so it is derived from the configs; the widest constructor then
 * adds the id and usage data. The parcel holds Connection's fields, then a group flag and the
 * group fields, then the usage data, read back in that order. Equality and hashing rest on the
 * local id once it is positive.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A saved (or about to be saved) host with its group and usage data. Its id is the local id of
 * the host row, 0 while unsaved. Two hosts are equal when they are the same saved row.
 */
public class Host extends Connection {

    private GroupDBModel mGroup;
    private String mRecentConnectionDate;
    private String mInteractionDate;
    private int mUseCounter;

    /**
     * Goes through setId rather than assigning mId, so the host id follows the local id.
     */
    public Host(String address, String alias, SshProperties sshProperties,
                TelnetProperties telnetProperties, LocalProperties localProperties,
                GroupDBModel group, String hostOs, long id, String recentConnectionDate,
                String interactionDate, int useCounter, Boolean backspaceType) {
        this(address, alias, sshProperties, telnetProperties, localProperties, group, hostOs,
                backspaceType);
        setId(id);
        mRecentConnectionDate = recentConnectionDate;
        mInteractionDate = interactionDate;
        mUseCounter = useCounter;
    }

    /**
     * Sets the inherited fields directly; mId stays 0 and mHostId null, so the host counts as
     * unsaved until setId is called.
     */
    public Host(String address, String alias, SshProperties sshProperties,
                TelnetProperties telnetProperties, LocalProperties localProperties,
                GroupDBModel group, String hostOs, Boolean backspaceType) {
        mHost = address;
        mAlias = alias;
        mSshProperties = sshProperties;
        mTelnetProperties = telnetProperties;
        mLocalProperties = localProperties;
        mGroup = group;
        mHostOs = hostOs;
        mBackspaceType = backspaceType;
    }

    /**
     * A null OS makes getOsModelType fall back to the default OS type.
     */
    public Host(String address, String alias, SshProperties sshProperties,
                TelnetProperties telnetProperties, LocalProperties localProperties,
                GroupDBModel group, Boolean backspaceType) {
        this(address, alias, sshProperties, telnetProperties, localProperties, group, null,
                backspaceType);
    }

    public Host(String address, String alias, SshProperties sshProperties) {
        this(address, alias, sshProperties, null, null, null, null);
    }

    public Host(String address, String alias, LocalProperties localProperties) {
        this(address, alias, null, null, localProperties, null, null);
    }

    public Host(String address) {
        this(address, null, null, null, null, null, null);
    }

    protected Host(Parcel in) {
        super(in);
        // A 1 means the group fields follow; the group is rebuilt from its title and then each
        // field is set in the order writeToParcel wrote it.
        if (in.readInt() == 1) {
            mGroup = new GroupDBModel(in.readString());
            mGroup.setIdInDatabase(in.readLong());
            mGroup.setIdOnServer(in.readLong());
            mGroup.setStatus(in.readInt());
            mGroup.setUpdatedAtTime(in.readString());
            // The parent group and config ids may be null, so they travel through readValue and
            // writeValue instead of readLong.
            mGroup.setParentGroupId((Long) in.readValue(Long.class.getClassLoader()));
            mGroup.setSshConfigId((Long) in.readValue(Long.class.getClassLoader()));
            mGroup.setTelnetConfigId((Long) in.readValue(Long.class.getClassLoader()));
        }
        mRecentConnectionDate = in.readString();
        mInteractionDate = in.readString();
        mUseCounter = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null group writes only the 0 flag, so the reader skips the whole group block.
        dest.writeInt(mGroup == null ? 0 : 1);
        if (mGroup != null) {
            dest.writeString(mGroup.getTitle());
            dest.writeLong(mGroup.getIdInDatabase());
            dest.writeLong(mGroup.getIdOnServer());
            dest.writeInt(mGroup.getStatus());
            dest.writeString(mGroup.getUpdatedAtTime());
            dest.writeValue(mGroup.getParentGroupId());
            dest.writeValue(mGroup.getSshConfigId());
            dest.writeValue(mGroup.getTelnetConfigId());
        }
        dest.writeString(mRecentConnectionDate);
        dest.writeString(mInteractionDate);
        dest.writeInt(mUseCounter);
    }

    public static final Creator<Host> CREATOR = new Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            return new Host(in);
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };

    /** Sets the local id; a saved host is its own host id. */
    public void setId(long id) {
        mId = id;
        // Only positive ids count as saved: setId(12) gives a host id of 12, while setId(0) or
        // setId(-1) clears it to null.
        mHostId = id > 0 ? id : null;
    }

    public GroupDBModel getGroup() {
        return mGroup;
    }

    public void setGroup(GroupDBModel group) {
        mGroup = group;
    }

    public String getRecentConnectionDate() {
        return mRecentConnectionDate;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public int getUseCounter() {
        return mUseCounter;
    }

    /** The alias, or the address when there is no alias. */
    public String getHeaderText() {
        return TextUtils.isEmpty(mAlias) ? mHost : mAlias;
    }

    public String getReadableHostname() {
        return getHeaderText();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved host equals only itself, so two new hosts with identical fields stay
        // distinct; any saved Host, a subclass instance included, matches on the local id alone.
        if (!(o instanceof Host) || mId <= 0) {
            return false;
        }
        return mId == ((Host) o).mId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does, and uses the identity hash
        // while unsaved to match equals; the hash changes once setId gives a positive id, so the
        // id must not change while the host is a key in a hash-based set or map.
        return mId > 0 ? (int) (mId ^ (mId >>> 32)) : System.identityHashCode(this);
    }
}
