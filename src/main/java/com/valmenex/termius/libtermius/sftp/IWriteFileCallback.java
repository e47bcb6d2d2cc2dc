package com.valmenex.termius.libtermius.sftp;

/**
 * Feeds a file writer and hears its result. onSuccess follows the write of the last part.
 */
public interface IWriteFileCallback {

    /**
     * Next part to write, or null when none is queued yet; the writer then waits for its next
     * start().
     */
    FilePart pollPart();

    void onSuccess();

    void onError(int code);

    void onClose();
}
