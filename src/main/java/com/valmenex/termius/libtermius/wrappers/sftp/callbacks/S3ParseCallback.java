package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;

import java.util.List;

/**
 * Called once a bucket listing has been loaded; params is the folder being listed.
 */
public interface S3ParseCallback {

    void parseS3Finished(FileSortType sortType, List<FileModel> files, String params, OnLibTermiusSftpSessionActionListener listener);
}
