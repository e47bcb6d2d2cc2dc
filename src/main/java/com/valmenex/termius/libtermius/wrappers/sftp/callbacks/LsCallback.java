package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

import com.valmenex.terminal.transport.stub.files.FileModel;

import java.util.List;

/**
 * Result of listing one folder during a recursive scan.
 */
public interface LsCallback {

    void lsFinishedSuccess(List<FileModel> entries);

    void lsFinishedError();
}
