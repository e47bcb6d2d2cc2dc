/*
 * Maps one host row between a database Cursor, the model's fields and ContentValues for writing
 * back, using the same column names in both directions. The Cursor constructor and toContentValues
 * are the read and write halves, and each calls the base class first so its shared columns come
 * along. getHostDBModelWithExternalReferences builds on the Cursor constructor, then looks up the
 * referenced ssh config, telnet config and group rows through AppComponent's adapters and swaps
 * their ids. The OS is held as an enum constant's name and turned back into the enum by a linear
 * scan of its values.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.f.SyncBaseModel;

/**
 * A row of the "hosts" table. The config and group ids are local ids, except in models built by
 * {@link #getHostDBModelWithExternalReferences(Cursor)}.
 */
public class HostDBModel extends SyncBaseModel {

    /** OS name stored while the host's OS is not known yet. */
    public static final String DEFAULT_OS = "none";

    private String mTitle;
    private String mAddress;
    /**
     * Holds the name of an OsIconDrawableFactory.OsType constant or DEFAULT_OS; getOsModelType
     * falls back when the string matches no constant.
     */
    private String mHostOs;
    private String mIcon;
    private Long mSshConfigId;
    private Long mTelnetConfigId;
    private Long mLocalConfigId;
    private Long mGroupId;
    private String mInteractionDate;
    private String mRecentConnectionDate;
    /**
     * A primitive, so a null use_counter column is read as 0.
     */
    private int mUseCounter;
    /**
     * May stay null. The getter reports null as false, while toContentValues writes the raw value.
     */
    private Boolean mBackspaceType;

    /**
     * Builds a host that has not been read from the table. The OS starts as DEFAULT_OS, the use
     * counter at 0 and the recent connection date as null.
     */
    public HostDBModel(String title, String icon, String address, Long sshConfigId,
                       Long telnetConfigId, Long localConfigId, Long groupId,
                       Boolean backspaceType, String interactionDate) {
        mTitle = title;
        mIcon = icon;
        mAddress = address;
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
        mLocalConfigId = localConfigId;
        mGroupId = groupId;
        mBackspaceType = backspaceType;
        mInteractionDate = interactionDate;
        mHostOs = DEFAULT_OS;
    }

    /**
     * Reads each column by name through the base helpers. The id columns may stay null, while a
     * null use_counter is mapped to 0 for the int field.
     */
    public HostDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mAddress = getString(cursor, "address");
        mHostOs = getString(cursor, "host_os");
        mIcon = getString(cursor, "icon");
        mSshConfigId = getLong(cursor, "ssh_config_id");
        mTelnetConfigId = getLong(cursor, "telnet_config_id");
        mLocalConfigId = getLong(cursor, "local_config_id");
        mGroupId = getLong(cursor, "group_id");
        mInteractionDate = getString(cursor, "interaction_date");
        mRecentConnectionDate = getString(cursor, "recent_connection_date");
        Integer useCounter = getInt(cursor, "use_counter");
        mUseCounter = useCounter == null ? 0 : useCounter;
        mBackspaceType = getBoolean(cursor, "backspace_type");
    }

    /**
     * Reads a host row and turns its ssh config, telnet config and group ids into the server ids of
     * those rows. A reference whose row has not been synced keeps its local id.
     */
    public static HostDBModel getHostDBModelWithExternalReferences(Cursor cursor) {
        HostDBModel model = new HostDBModel(cursor);
        AppComponent component = AppComponent.getInstance();
        // Each lookup runs only for a non-null id, so a host with no ssh config, telnet config or
        // group keeps null. The local config id is never translated.
        if (model.mSshConfigId != null) {
            model.mSshConfigId = toServerId(
                    component.getSshConfigDBAdapter().getItemByLocalId(model.mSshConfigId),
                    model.mSshConfigId);
        }
        if (model.mTelnetConfigId != null) {
            model.mTelnetConfigId = toServerId(
                    component.getTelnetConfigDBAdapter().getItemByLocalId(model.mTelnetConfigId),
                    model.mTelnetConfigId);
        }
        if (model.mGroupId != null) {
            model.mGroupId = toServerId(
                    component.getGroupDBAdapter().getItemByLocalId(model.mGroupId), model.mGroupId);
        }
        return model;
    }

    /**
     * Returns the referenced row's server id when the row exists and has been synced, and the
     * local id otherwise. For example, local id 12 whose row has server id 340 gives 340. A row
     * still at NO_SERVER_ID, or a null from the adapter, gives 12 back.
     */
    private static Long toServerId(SyncBaseModel referenced, Long localId) {
        if (referenced != null && referenced.getIdOnServer() != NO_SERVER_ID) {
            return referenced.getIdOnServer();
        }
        return localId;
    }

    @Override
    public ContentValues toContentValues() {
        // Unset nullable ids and an unset backspace type are put as null.
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("address", mAddress);
        values.put("host_os", mHostOs);
        values.put("icon", mIcon);
        values.put("ssh_config_id", mSshConfigId);
        values.put("telnet_config_id", mTelnetConfigId);
        values.put("local_config_id", mLocalConfigId);
        values.put("group_id", mGroupId);
        values.put("interaction_date", mInteractionDate);
        values.put("recent_connection_date", mRecentConnectionDate);
        values.put("use_counter", mUseCounter);
        values.put("backspace_type", mBackspaceType);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getHostOs() {
        return mHostOs;
    }

    /** The stored OS, or the default one while the OS is unknown; never null. */
    public OsIconDrawableFactory.OsType getOsModelType() {
        // A stored string that matches no constant, including a null host_os, falls back to the
        // DEFAULT_OS lookup.
        OsIconDrawableFactory.OsType type = findOsType(mHostOs);
        return type != null ? type : findOsType(DEFAULT_OS);
    }

    public void setOsModelType(OsIconDrawableFactory.OsType osModelType) {
        // Storing the constant's name keeps the column readable by findOsType. A null type is
        // stored as DEFAULT_OS, so the column is not left null.
        mHostOs = osModelType == null ? DEFAULT_OS : osModelType.name();
    }

    /**
     * Compares case-sensitively against each constant's name and returns the first match. A null
     * name matches nothing, because equals(null) is false, so it yields null.
     */
    static OsIconDrawableFactory.OsType findOsType(String name) {
        for (OsIconDrawableFactory.OsType type : OsIconDrawableFactory.OsType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public String getIcon() {
        return mIcon;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public void setTelnetConfigId(Long telnetConfigId) {
        mTelnetConfigId = telnetConfigId;
    }

    public Long getLocalConfigId() {
        return mLocalConfigId;
    }

    public void setLocalConfigId(Long localConfigId) {
        mLocalConfigId = localConfigId;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(Long groupId) {
        mGroupId = groupId;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public void setInteractionDate(String interactionDate) {
        mInteractionDate = interactionDate;
    }

    public String getRecentConnectionDate() {
        return mRecentConnectionDate;
    }

    public void setRecentConnectionDate(String recentConnectionDate) {
        mRecentConnectionDate = recentConnectionDate;
    }

    public int getUseCounter() {
        return mUseCounter;
    }

    public void setUseCounter(int useCounter) {
        mUseCounter = useCounter;
    }

    /** True for the legacy backspace key; an unset value counts as the default key. */
    public Boolean getBackspaceType() {
        return mBackspaceType != null ? mBackspaceType : Boolean.FALSE;
    }

    public void setBackspaceType(Boolean backspaceType) {
        mBackspaceType = backspaceType;
    }
}
