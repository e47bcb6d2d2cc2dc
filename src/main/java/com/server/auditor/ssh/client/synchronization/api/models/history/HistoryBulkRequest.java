package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the history bulk upload: new entries, and the server ids of entries deleted here.
 */
public class HistoryBulkRequest {

    @Expose
    @SerializedName("create")
    private List<HistoryBaseModel> mCreate;

    @Expose
    @SerializedName("delete")
    private List<Long> mDelete;

    public HistoryBulkRequest(List<HistoryBaseModel> create, List<Long> delete) {
        mCreate = create;
        mDelete = delete;
    }
}
