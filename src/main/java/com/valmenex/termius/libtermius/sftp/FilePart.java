package com.valmenex.termius.libtermius.sftp;

/**
 * A chunk of a file being transferred; the last chunk of a file is flagged.
 */
public final class FilePart {

    private final byte[] mData;
    private final boolean mIsLastPart;

    public FilePart(byte[] data, boolean isLastPart) {
        mData = data;
        mIsLastPart = isLastPart;
    }

    public byte[] getData() {
        return mData;
    }

    public boolean isLastPart() {
        return mIsLastPart;
    }
}
