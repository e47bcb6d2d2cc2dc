package com.valmenex.termius.libtermius.sftp;

/**
 * One entry of a directory listing.
 */
public final class DirEntry {

    private final String mName;
    private final String mLongName;
    private final FileAttributes mFileAttributes;

    /**
     * longName is the "ls -l" style line the server sends, e.g.
     * "drwxr-xr-x    2 user     group        4096 Jan  1 12:00 name".
     */
    public DirEntry(String name, String longName, FileAttributes fileAttributes) {
        mName = name;
        mLongName = longName;
        mFileAttributes = fileAttributes;
    }

    public String getName() {
        return mName;
    }

    public String getLongName() {
        return mLongName;
    }

    public FileAttributes getFileAttributes() {
        return mFileAttributes;
    }
}
