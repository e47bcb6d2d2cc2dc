/*
 * Holds what a storage class choice needs, namely two radio buttons, the current StorageClass, the
 * SFTP fragment, the file model and a follow-up listener, and hands it with the clicked dialog and
 * button index to SftpDialogs.applyStorageClass.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.content.DialogInterface;
import android.widget.RadioButton;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;

public final class StorageClassClickListener implements DialogInterface.OnClickListener {
    private final SftpDialogs dialogs;
    private final RadioButton firstRadio;
    private final RadioButton secondRadio;
    private final StorageClass storageClass;
    private final SftpFileSystemFragment fragment;
    private final FileModel fileModel;
    private final DialogInterface.OnClickListener listener;

    public StorageClassClickListener(SftpDialogs dialogs, RadioButton firstRadio, RadioButton secondRadio, StorageClass storageClass, SftpFileSystemFragment fragment, FileModel fileModel, DialogInterface.OnClickListener listener) {
        this.dialogs = dialogs;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
        this.storageClass = storageClass;
        this.fragment = fragment;
        this.fileModel = fileModel;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialogInstance, int which) {
        // All work happens in the static SftpDialogs.applyStorageClass; the captured fields are
        // passed unchanged in constructor order, followed by the dialog and the index of the
        // pressed button.
        SftpDialogs.applyStorageClass(this.dialogs, this.firstRadio, this.secondRadio, this.storageClass, this.fragment, this.fileModel, this.listener, dialogInstance, which);
    }
}
