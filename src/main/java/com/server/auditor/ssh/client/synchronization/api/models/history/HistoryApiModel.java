/*
 * Snapshot of a LastConnectionDbModel, taken field by field in the constructor. Gson serializes it
 * as the plaintext of one history entry. The getters expose the values once Gson has read such
 * JSON back into this type.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;

/**
 * The JSON of one history entry as it is encrypted into the "command" of a remote history
 * record; version_code 1.
 */
public class HistoryApiModel {

    /**
     * The field initializer copies this into every object built by the constructor. An entry
     * parsed from JSON instead holds whatever version_code that JSON carried.
     */
    public static final int VERSION_CODE = 1;

    @Expose
    @SerializedName("version_code")
    private int mVersionCode = VERSION_CODE;

    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;

    @Expose
    @SerializedName("title")
    private String mTitle;

    @Expose
    @SerializedName("host")
    private String mHost;

    /**
     * An Integer rather than an int, so a port missing from parsed JSON stays null instead of
     * becoming 0.
     */
    @Expose
    @SerializedName("port")
    private Integer mPort;

    @Expose
    @SerializedName("username")
    private String mUserName;

    @Expose
    @SerializedName("connection_type")
    private String mConnectionType;

    /**
     * A primitive, so an entry whose JSON lacks use_mosh reads as false.
     */
    @Expose
    @SerializedName("use_mosh")
    private boolean mUseMosh;

    @Expose
    @SerializedName("startup_command")
    private String mStartupCommand;

    @Expose
    @SerializedName("local_path")
    private String mLocalPath;

    public HistoryApiModel(LastConnectionDbModel model) {
        mCreatedAt = model.getCreatedAt();
        mTitle = model.getTitle();
        mHost = model.getHost();
        mPort = model.getPort();
        mUserName = model.getUserName();
        mConnectionType = model.getConnectionType();
        mUseMosh = model.isUseMosh();
        mStartupCommand = model.getStartupCommand();
        mLocalPath = model.getLocalPath();
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getPort() {
        return mPort;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public String getStartupCommand() {
        return mStartupCommand;
    }

    public String getLocalPath() {
        return mLocalPath;
    }
}
