package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

import com.valmenex.terminal.transport.stub.files.FileModel;

import java.util.List;

/**
 * Receives the entries, folders expanded, whose sizes are to be added up.
 */
public interface CalculateSizeCallback {

    void onLsResult(List<FileModel> entries);
}
