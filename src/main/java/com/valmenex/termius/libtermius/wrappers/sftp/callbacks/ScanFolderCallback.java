package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

/**
 * Called once a recursive folder scan has collected every entry.
 */
public interface ScanFolderCallback {

    void scanFinished();
}
