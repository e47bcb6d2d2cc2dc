/*
 * Implements the action-menu callbacks by acting directly on the owning SftpFileSystemFragment's
 * manager, adapter, action mode and dialogs. Folder creation runs in three steps:
 * showCreateFolderDialog shows the dialog, its show listener installs a CreateFolderClickListener
 * on OK, and that listener calls createFolder. The mkdir result then arrives through the manager's
 * callback. The edit actions build a space-escaped path from the fragment's current path.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.sftp.SftpActionCallbacks;
import logging.core.Logger;

import java.io.File;

class SftpActionListener implements SftpActionCallbacks {

    final SftpFileSystemFragment fragment;

    SftpActionListener(final SftpFileSystemFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * AlertDialog.getButton returns null until the dialog is shown, so this runs from the show
     * listener. Replacing the OK handler stops the dialog from closing on its own, which lets an
     * empty name keep it open.
     */
    private void bindOkButton(final AlertDialog dialog, final EditText text, final String path) {
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(new CreateFolderClickListener(this, text, path, dialog));
    }

    private void onDialogShown(final AlertDialog dialog, final EditText text, final String path, final DialogInterface dialogInterface) {
        bindOkButton(dialog, text, path);
    }

    /**
     * Falls back to the default folder name when the field is empty, then joins it to the path:
     * "/home/u" and "docs" give "/home/u/docs". The blocking loader is shown only while the
     * fragment is attached and the host is not local.
     */
    final void createFolder(final EditText editText, final String path) {
        String folderName = fragment.getString(R.string.sftp_default_folder_name);
        if (!TextUtils.isEmpty(editText.getText().toString())) {
            folderName = editText.getText().toString();
        }

        fragment.sftpManager.mkDir(path.concat(File.separator).concat(folderName));
        if (!fragment.isAdded()) {
            return;
        }
        Logger.debug("----- mBlockerLoadingFragment.show in the createFolder");
        if (fragment.sftpManager.getSshConnection().getHostType() != HostType.local) {
            fragment.loadingFragment.show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Clears the selection and ends any action mode first, so no selection outlives the re-listing
     * that setHiddenFilesMode starts.
     */
    @Override
    public void onHiddenModeChanged(FileSortType hiddenFiles) {
        fragment.adapter.clearSelection();
        if (fragment.actionMode != null) {
            fragment.actionMode.finish();
        }

        fragment.setHiddenFilesMode(hiddenFiles);
    }

    /**
     * Copies only the entry's name, with no directory prefix.
     */
    @Override
    public void onCopyPath(FileModel file) {
        final ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Copied Text", file.getName());
        clipboard.setPrimaryClip(clipData);

        Toast.makeText(fragment.getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the escaped full path and passes it to putPath: "/home/u" and "a b.sh" give
     * "/home/u/a\ b.sh".
     */
    @Override
    public void onEditInTerminal(String fileName) {
        String path = fragment.escapeSpaces(fragment.currentPath.concat(File.separator).concat(fileName));
        fragment.putPath(path);
    }

    @Override
    public void onEditWithEditor(String fileName) {
        String path = fragment.escapeSpaces(fragment.currentPath.concat(File.separator).concat(fileName));
        fragment.showScriptDialog(path);
    }

    @Override
    public void showCreateFolderDialog(String path) {
        LinearLayout dialogTextLayout = (LinearLayout) View.inflate(fragment.getActivity(), R.layout.edit_text_dialog, null);
        final EditText editText = dialogTextLayout.findViewById(R.id.editTextDialog);
        editText.setHint(R.string.folder_name_hint);

        AlertDialog dialog = fragment.dialogHelper.createNewFolderDialog(fragment.getActivity(), dialogTextLayout);
        dialog.setOnShowListener(dialog1 -> onDialogShown(dialog, editText, path, dialog1));
        dialog.show();
    }
}
