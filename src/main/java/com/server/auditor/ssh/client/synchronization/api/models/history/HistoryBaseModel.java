package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One history entry to upload: its local id, its time ("yyyy-MM-ddTHH:mm:ss", UTC) and the
 * encrypted HistoryApiModel JSON as command.
 */
public class HistoryBaseModel {

    @Expose
    @SerializedName("local_id")
    private int mLocalId;

    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;

    @Expose
    @SerializedName("command")
    private String mCommand;

    public HistoryBaseModel(int localId, String createdAt, String command) {
        mLocalId = localId;
        mCreatedAt = createdAt;
        mCommand = command;
    }

    public int getLocalId() {
        return mLocalId;
    }
}
