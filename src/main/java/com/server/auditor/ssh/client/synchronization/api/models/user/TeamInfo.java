/*
 * Read-only team metadata that Gson fills from a response; no constructor or setter sets the four
 * fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Description:      Object needed to represent Team metadata (members count, name, owner, slots count)
 */
@SuppressWarnings("unused")
public class TeamInfo {

    /**
     * Boxed Integer rather than int, so getMembersCount returns null when the response has no
     * "members_count".
     */
    @Expose
    @SerializedName(value = "members_count")
    private Integer mMembersCount;
    @Expose
    @SerializedName(value = "name")
    private String mName;
    @Expose
    @SerializedName(value = "owner")
    private String mOwner;
    /**
     * Boxed like the members count, so it is null when "slots_count" is absent.
     */
    @Expose
    @SerializedName(value = "slots_count")
    private Integer mSlotsCount;

    public Integer getMembersCount() {
        return mMembersCount;
    }

    public String getName() {
        return mName;
    }

    public String getOwner() {
        return mOwner;
    }

    public Integer getSlotsCount() {
        return mSlotsCount;
    }
}
