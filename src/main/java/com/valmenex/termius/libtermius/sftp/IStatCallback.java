/*
 * Result of a stat: the file's attributes, or an error code.
 */
package com.valmenex.termius.libtermius.sftp;

public interface IStatCallback {

    void onSuccess(FileAttributes fileAttributes);

    void onError(int code);
}
