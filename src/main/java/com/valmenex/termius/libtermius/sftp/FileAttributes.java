package com.valmenex.termius.libtermius.sftp;

/**
 * Attributes of a remote file. type is 1 for a directory, 5 for a symlink and any other value for
 * a file; mode is the full st_mode, type bits included.
 */
public final class FileAttributes {

    private final long mSize;
    private final int mType;
    private final int mMode;

    public FileAttributes(long size, int type, int mode) {
        mSize = size;
        mType = type;
        mMode = mode;
    }

    public long getSize() {
        return mSize;
    }

    public int getType() {
        return mType;
    }

    public int getMode() {
        return mMode;
    }
}
