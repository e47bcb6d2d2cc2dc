package com.valmenex.termius.libtermius.wrappers.sftp;

/**
 * Outcome of opening the SFTP channel of a client.
 */
public interface OnSftpStateChanged {

    void onReady();

    void onFailed();
}
