/*
 * Handles the OK button of the new-folder dialog. An empty name puts an error on the text field
 * and keeps the dialog open. Otherwise the field and target path go to
 * SftpActionListener.createFolder and the dialog is dismissed.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;

class CreateFolderClickListener implements View.OnClickListener {
    final SftpActionListener actionListener;
    final EditText text;
    final String path;
    final AlertDialog dialog;

    CreateFolderClickListener(final SftpActionListener actionListener, final EditText text, final String path, final AlertDialog dialog) {
        this.actionListener = actionListener;
        this.text = text;
        this.path = path;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(text.getText())) {
            text.setError(actionListener.fragment.getString(R.string.sftp_error_dialog_empty_folder_name));
        } else {
            actionListener.createFolder(text, path);
            dialog.dismiss();
        }
    }
}
