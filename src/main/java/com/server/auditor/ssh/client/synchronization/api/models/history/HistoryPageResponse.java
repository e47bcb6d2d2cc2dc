package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the account's history: the entries and the paging data.
 */
public class HistoryPageResponse {

    @Expose
    @SerializedName("objects")
    private List<HistoryRemote> mObjects;

    @Expose
    @SerializedName("meta")
    private PageModel mPageModel;

    public List<HistoryRemote> getObjects() {
        return mObjects;
    }

    public PageModel getPageModel() {
        return mPageModel;
    }

    /**
     * Paging data: page size, offset of this page, total entry count and the next page's link
     * (null on the last page).
     */
    public static class PageModel {

        @Expose
        @SerializedName("limit")
        private Integer mLimit;

        @Expose
        @SerializedName("offset")
        private Integer mOffset;

        @Expose
        @SerializedName("total_count")
        private int mTotalCount;

        @Expose
        @SerializedName("next")
        private String mNext;

        public Integer getLimit() {
            return mLimit;
        }

        public Integer getOffset() {
            return mOffset;
        }

        public int getTotalCount() {
            return mTotalCount;
        }

        public String getNext() {
            return mNext;
        }
    }
}
