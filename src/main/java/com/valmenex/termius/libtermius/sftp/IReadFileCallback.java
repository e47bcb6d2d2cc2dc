package com.valmenex.termius.libtermius.sftp;

/**
 * Receives the parts of a file being read, in order.
 */
public interface IReadFileCallback {

    void onFilePart(FilePart filePart);

    void onError(int code);

    void onClose();
}
