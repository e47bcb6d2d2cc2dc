/*
 * Holds one ssh config's jump-host chain as an ordered list of host ids, converting it to and from
 * a single comma-joined text column. A model built in code copies the given list, while one read
 * from a cursor parses the column. toContentValues joins the list back, so the order of hops
 * survives a round trip.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.f.SyncBaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The jump-host chain of an ssh config: the local ids of the hosts to pass through, in order,
 * stored comma-separated.
 */
public class ChainHostsDBModel extends SyncBaseModel {

    private Long mSshConfigId;
    private List<Long> mHostIds = new ArrayList<>();

    public ChainHostsDBModel(Long sshConfigId, List<Long> hostIds) {
        mSshConfigId = sshConfigId;
        if (hostIds != null) {
            // Copying means later changes to the caller's list do not reach this model; a null
            // list leaves the chain empty.
            mHostIds.addAll(hostIds);
        }
    }

    public ChainHostsDBModel(Cursor cursor) {
        super(cursor);
        mSshConfigId = getLong(cursor, "ssh_config_id");
        String hosts = getString(cursor, "hosts");
        if (!TextUtils.isEmpty(hosts)) {
            // For example, "12, 7,30" gives [12, 7, 30]. Any piece that is not a number, such as
            // the empty piece in "12,,7", makes Long.parseLong throw.
            for (String id : hosts.split(",")) {
                mHostIds.add(Long.parseLong(id.trim()));
            }
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("ssh_config_id", mSshConfigId);
        // An empty chain is stored as "", which the cursor constructor reads back as an empty
        // list.
        values.put("hosts", TextUtils.join(",", mHostIds));
        return values;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public List<Long> getHostIds() {
        // This returns the live list, so edits made through it are written by the next
        // toContentValues.
        return mHostIds;
    }
}
