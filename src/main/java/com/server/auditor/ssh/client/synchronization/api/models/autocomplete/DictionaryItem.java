package com.server.auditor.ssh.client.synchronization.api.models.autocomplete;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One command of a bundled completion dictionary, with its rating.
 */
public class DictionaryItem {

    @Expose
    @SerializedName("command")
    private String mCommand;

    @Expose
    @SerializedName("rating")
    private int mRating;

    public String getCommand() {
        return mCommand;
    }

    public int getRating() {
        return mRating;
    }
}
