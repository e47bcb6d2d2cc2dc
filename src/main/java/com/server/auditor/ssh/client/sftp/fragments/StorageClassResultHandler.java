/*
 * Receives the answer to a storage-class lookup from the action menu. onStorageClass opens a
 * dialog for the chosen item, and a positive press in it posts a StorageClassRefreshTask to the UI
 * thread. onDone shows a failure toast.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;
import android.widget.Toast;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;

class StorageClassResultHandler implements AbstractSftpManager.StorageClassCallback {

    final SftpFileSystemFragment fragment;

    final FileModel item;

    StorageClassResultHandler(final SftpFileSystemFragment fragment, final FileModel item) {
        this.fragment = fragment;
        this.item = item;
    }

    private void onRefreshConfirmed(DialogInterface dialog, int which) {
        // Other buttons leave the listing as it is.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.getActivity().runOnUiThread(new StorageClassRefreshTask(this));
        }
    }

    @Override
    public void onDone() {
        Toast.makeText(fragment.getActivity(), "Could't change storage class", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStorageClass(final StorageClass storageClass) {
        fragment.dialogHelper.showStorageClassDialog(fragment, (dialog, which) -> onRefreshConfirmed(dialog, which), null, item, storageClass);
    }
}
