/*
 * Describes a local shell session: the shell binary's path and its argument string, on top of the
 * base terminal settings. It does not override getGroupProperties, so its merged getters return
 * only its own values. Its Parcel layout is the base fields followed by the path and then the
 * arguments.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * A local shell config: the shell's path and its arguments.
 */
public class LocalProperties extends ConnectionProperties {

    private String mLocalPath;
    private String mShellArgs;

    public LocalProperties() {
    }

    public LocalProperties(LocalProperties other) {
        super(other);
        if (other != null) {
            mLocalPath = other.mLocalPath;
            mShellArgs = other.mShellArgs;
        }
    }

    /**
     * Only the path is set; every other setting stays null and the terminal flag stays true.
     */
    public LocalProperties(String localPath) {
        mLocalPath = localPath;
    }

    /**
     * The primitive id is boxed, so a config built this way always has a non-null local id.
     */
    public LocalProperties(long dbId, String colorScheme, Integer fontSize, String charset,
                           SnippetItem startupSnippet, String shellPath, String shellArgs) {
        super(dbId, colorScheme, fontSize, charset, startupSnippet);
        mLocalPath = shellPath;
        mShellArgs = shellArgs;
    }

    /**
     * Reads the path and then the arguments after the base fields, matching writeToParcel.
     */
    protected LocalProperties(Parcel in) {
        super(in);
        mLocalPath = in.readString();
        mShellArgs = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mLocalPath);
        dest.writeString(mShellArgs);
    }

    public static final Creator<LocalProperties> CREATOR = new Creator<LocalProperties>() {
        @Override
        public LocalProperties createFromParcel(Parcel in) {
            return new LocalProperties(in);
        }

        @Override
        public LocalProperties[] newArray(int size) {
            return new LocalProperties[size];
        }
    };

    /** Path of the shell binary. */
    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public String getShellArgs() {
        return mShellArgs;
    }

    public void setShellArgs(String shellArgs) {
        mShellArgs = shellArgs;
    }
}
