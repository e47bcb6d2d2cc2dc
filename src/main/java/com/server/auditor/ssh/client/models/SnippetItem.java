/*
 * Carries a script with an optional title, an id, a close-after-run flag and an execute flag. The
 * constructors narrow down to the four-argument one, which leaves execute false; only the copy and
 * Parcel constructors carry execute over. The parcel holds the id, title, script and both flags as
 * 1 or 0 ints, read back in that order.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;

/**
 * A script to send to a session: a saved snippet, a history command or a one-off command.
 * The id is the snippet's local id, or a negative/positional id for unsaved commands.
 */
public class SnippetItem implements Parcelable {

    private long mId;
    private String mTitle;
    private String mScript;
    private boolean mCloseAfterRun;
    private boolean mExecute;

    /**
     * Uses the stored expression as the script and the snippet's default close-after-run setting.
     */
    public SnippetItem(SnippetDBModel model) {
        this(model.getTitle(), model.getExpression(), model.getIdInDatabase(),
                model.getCloseAfterRunDefault());
    }

    /**
     * Copies all five fields, and as they are strings and primitives, setting execute on the copy
     * leaves the original unchanged.
     */
    public SnippetItem(SnippetItem other) {
        mId = other.mId;
        mTitle = other.mTitle;
        mScript = other.mScript;
        mCloseAfterRun = other.mCloseAfterRun;
        mExecute = other.mExecute;
    }

    public SnippetItem(String title, String script, long id) {
        this(title, script, id, false);
    }

    /**
     * Int ids are widened to long and handled like the long overloads; close-after-run starts
     * false.
     */
    public SnippetItem(String title, String script, int id) {
        this(title, script, (long) id);
    }

    /**
     * Script-only items get a null title.
     */
    public SnippetItem(String script, long id) {
        this(null, script, id);
    }

    public SnippetItem(String script, int id) {
        this(null, script, (long) id);
    }

    public SnippetItem(String title, String script, long id, boolean closeAfterRun) {
        mTitle = title;
        mScript = script;
        mId = id;
        mCloseAfterRun = closeAfterRun;
    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    protected SnippetItem(Parcel in) {
        mId = in.readLong();
        mTitle = in.readString();
        mScript = in.readString();
        mCloseAfterRun = in.readInt() == 1;
        mExecute = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mTitle);
        dest.writeString(mScript);
        dest.writeInt(mCloseAfterRun ? 1 : 0);
        dest.writeInt(mExecute ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SnippetItem> CREATOR = new Creator<SnippetItem>() {
        @Override
        public SnippetItem createFromParcel(Parcel in) {
            return new SnippetItem(in);
        }

        @Override
        public SnippetItem[] newArray(int size) {
            return new SnippetItem[size];
        }
    };

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getScript() {
        return mScript;
    }

    public void setScript(String script) {
        mScript = script;
    }

    /** Whether the script is sent with a trailing newline, so that it runs at once. */
    public boolean isExecute() {
        return mExecute;
    }

    public void setExecute(boolean execute) {
        mExecute = execute;
    }

    public boolean isCloseAfterRun() {
        return mCloseAfterRun;
    }
}
