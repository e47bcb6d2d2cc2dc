/*
 * Result of reading a link: a path string, or an error code.
 */
package com.valmenex.termius.libtermius.sftp;

public interface IReadLinkCallback {

    void onSuccess(String path);

    void onError(int code);
}
