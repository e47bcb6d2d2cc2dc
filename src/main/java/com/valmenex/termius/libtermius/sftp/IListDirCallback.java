/*
 * Result of a directory listing: the entries, or an error code.
 */
package com.valmenex.termius.libtermius.sftp;

public interface IListDirCallback {

    void onSuccess(DirEntry[] entries);

    void onError(int code);
}
