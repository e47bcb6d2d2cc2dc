package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A history entry on the server: its id, the encrypted HistoryApiModel JSON, its time and the
 * device it was made on.
 */
public class HistoryRemote {

    @Expose
    @SerializedName("id")
    private long mId;

    @Expose
    @SerializedName("command")
    private String mCommand;

    @Expose
    @SerializedName("timestamp")
    private String mTimestamp;

    @Expose
    @SerializedName("device")
    private Device mDevice;

    public long getId() {
        return mId;
    }

    public String getCommand() {
        return mCommand;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public Device getDevice() {
        return mDevice;
    }

    public static class Device {

        @Expose
        @SerializedName("id")
        private long mId;

        public long getId() {
            return mId;
        }
    }
}
