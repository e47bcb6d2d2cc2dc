/*
 * Receives the results of file-system session operations. It has one method for each kind of
 * finished request (listing, put, get, removal, directory creation, path change, mode change,
 * rename, size and path queries), plus transfer completion, prepared file lists and an error
 * callback with a numeric code. Put, get and directory-removal results also carry a
 * View.OnClickListener.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import android.view.View;

import com.valmenex.terminal.transport.stub.files.FileModel;

import java.util.List;

public interface OnLibTermiusSftpSessionActionListener {
    void onLsRequestFinished(List<FileModel> list, String path);

    void onPutRequestFinished(String currentWorkingDir, String itemName, View.OnClickListener cancelListener);

    void onGetRequestFinished(String currentWorkingDir, String filePath, View.OnClickListener cancelListener);

    void onRmRequestFinished(String fileName, String currentWorkingDir);

    void onRmDirRequestFinished(String fileName, String currentWorkingDir, View.OnClickListener cancelListener);

    void onMkDirRequestFinished(String newDirectoryName);

    void onCdRequestFinished(boolean changeResult);

    void onChangeModeRequestFinished(String path);

    void onRenameRequestFinished(String path);

    void onRequestSizeExecuted(boolean isFile, String path, long size);

    void onGetPathRequestFinished(String path);

    void onGetHomePathRequestFinished(String path);

    void onError(int errorCode);

    void onFileTransferred(int direction, boolean isMoving);

    void onFilesListPrepared(boolean isFile, boolean isFromPrivate, String srcPath, List<FileModel> fileModels);
}
