/*
 * Holds the terminal settings shared by every kind of connection config and moves them across
 * Parcels; subclasses add their own fields after these, both in the Parcel and in the copy chain.
 * Each nullable setting is resolved by a merged getter: the config's own value wins, otherwise
 * getGroupProperties supplies the group's config and that config's plain getter is used. The base
 * lookup returns null, so a subclass that does not override it resolves to its own values only.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Terminal settings of one connection config (ssh, telnet or local): colour scheme, font size,
 * charset and start-up snippet. Null fields are unset and may be filled from the group's config.
 */
public abstract class ConnectionProperties implements Parcelable {

    protected Long mDbId;
    protected String mColorScheme;
    protected Integer mFontSize;
    protected String mCharset;
    protected SnippetItem mStartupSnippet;
    /**
     * Starts true and is not touched by the field-by-field constructor, so only the copy, Parcel
     * and setter paths can make it false.
     */
    protected boolean mNeedShowTerminal = true;

    protected ConnectionProperties() {
    }

    /**
     * A null source leaves every field at its default, including mNeedShowTerminal as true.
     */
    protected ConnectionProperties(ConnectionProperties other) {
        if (other != null) {
            mDbId = other.mDbId;
            mColorScheme = other.mColorScheme;
            mFontSize = other.mFontSize;
            mCharset = other.mCharset;
            // The copy gets its own SnippetItem built from the source's, so the two configs do not
            // share one snippet object.
            mStartupSnippet = other.mStartupSnippet == null ? null : new SnippetItem(other.mStartupSnippet);
            mNeedShowTerminal = other.mNeedShowTerminal;
        }
    }

    protected ConnectionProperties(Long dbId, String colorScheme, Integer fontSize, String charset,
                                   SnippetItem startupSnippet) {
        mDbId = dbId;
        mColorScheme = colorScheme;
        mFontSize = fontSize;
        mCharset = charset;
        // Here the snippet is stored as passed, not rebuilt as in the copy constructor.
        mStartupSnippet = startupSnippet;
    }

    /**
     * Reads in the exact order writeToParcel writes, and subclasses read their own fields after
     * calling this, so changing the order here breaks every subclass's Parcel.
     */
    protected ConnectionProperties(Parcel in) {
        mDbId = (Long) in.readValue(Long.class.getClassLoader());
        mColorScheme = in.readString();
        mFontSize = (Integer) in.readValue(Integer.class.getClassLoader());
        mCharset = in.readString();
        mStartupSnippet = in.readParcelable(SnippetItem.class.getClassLoader());
        // The flag travels as an int: 1 reads back as true, anything else as false.
        mNeedShowTerminal = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mDbId);
        dest.writeString(mColorScheme);
        dest.writeValue(mFontSize);
        dest.writeString(mCharset);
        dest.writeParcelable(mStartupSnippet, flags);
        dest.writeInt(mNeedShowTerminal ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The same kind of config of the group (merged over its parents), or null. */
    protected ConnectionProperties getGroupProperties(Long groupId) {
        return null;
    }

    /** Local id of the config row, null while unsaved. */
    public Long getDbId() {
        return mDbId;
    }

    public void setDbId(Long dbId) {
        mDbId = dbId;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public SnippetItem getStartupSnippet() {
        return mStartupSnippet;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        mStartupSnippet = startupSnippet;
    }

    /** False for sessions that only run a snippet in the background. */
    public boolean isNeedShowTerminal() {
        return mNeedShowTerminal;
    }

    public void setNeedShowTerminal(boolean needShowTerminal) {
        mNeedShowTerminal = needShowTerminal;
    }

    /**
     * Example: an own scheme of null with the group config's scheme set gives the group's scheme;
     * both null, or no group config at all, gives null.
     */
    public String getMergedColorScheme(Long groupId) {
        if (mColorScheme != null) {
            return mColorScheme;
        }
        ConnectionProperties group = getGroupProperties(groupId);
        return group == null ? null : group.getColorScheme();
    }

    /**
     * Same rule as the colour scheme: an own font size of 12 returns 12 with no group lookup, and
     * an own null with a group value of 14 returns 14.
     */
    public Integer getMergeFontSize(Long groupId) {
        if (mFontSize != null) {
            return mFontSize;
        }
        ConnectionProperties group = getGroupProperties(groupId);
        return group == null ? null : group.getFontSize();
    }

    public String getMergedCharset(Long groupId) {
        if (mCharset != null) {
            return mCharset;
        }
        ConnectionProperties group = getGroupProperties(groupId);
        return group == null ? null : group.getCharset();
    }
}
