/*
 * Decides how a pane-to-pane transfer proceeds once the size of the selected items is known. The
 * controller's calculateSizeAndTransfer registers it as the size callback. It compares the size
 * with a limit the user picked in shared preferences, then either transfers at once or shows the
 * scp dialog. From that dialog a ready scp command can be shown in an editable dialog and run
 * through the controller's startTerminalWithSnippet. All dialog, progress and transfer state lives
 * in the shared SftpTransferController; this class only holds the arguments of one transfer.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;

import java.util.List;

class SftpFileActionsDialog implements OnSftpCalcSizeListener {
    final SftpTransferController controller;
    final SftpFileSystemFragment fragment;
    final List files;
    final String path;
    final SftpConnectionListener listener;

    SftpFileActionsDialog(
            SftpTransferController controller, SftpFileSystemFragment fragment, final List files,
            final String path, final SftpConnectionListener listener) {
        this.controller = controller;
        this.fragment = fragment;
        this.files = files;
        this.path = path;
        this.listener = listener;
    }

    /**
     * Dismisses the controller's shared progress dialog and clears its reference, so the next
     * showProgressDialog builds a fresh one; does nothing when no dialog is held.
     */
    void dismissProgressDialog(DialogInterface dialog) {
        if (controller.progressDialog != null) {
            controller.progressDialog.dismiss();
            controller.clearProgressDialog();
        }
    }

    /**
     * Turns an entry like "10 MB" into bytes: the number before the first space, multiplied by
     * 1024 per step for kB, MB or GB, so "512 kB" gives 524288. Any other unit leaves the number
     * as bytes. A non-numeric or zero number yields Long.MAX_VALUE, so no size can exceed the
     * limit.
     */
    private long parseSizeLimit(String selectedSize) {
        String[] err = selectedSize.split("\\ ");
        Long settedSize = 0L;
        try {
            settedSize = Long.parseLong(err[0]);
        }
        catch (Exception e) {
            settedSize = 0L;
        }
        if (err.length > 1) {
            if (err[1].equals("kB")) {
                settedSize *= 1024L;
            } else if (err[1].equals("MB")) {
                settedSize *= 1024L * 1024L;
            } else if (err[1].equals("GB")) {
                settedSize *= 1024L * 1024L * 1024L;
            }
        }
        if(settedSize == 0) {
            timber.log.Timber.w("Possible incorrect settedSize");
            return Long.MAX_VALUE;
        }
        return settedSize;
    }

    /**
     * Shows the given command in an editable field. The positive button runs the possibly edited
     * text through the controller. The negative button first hides the soft keyboard tied to the
     * field's window, so it does not stay open after the dialog closes.
     */
    final void showScriptDialog(String someBigText) {
        LayoutInflater layoutInflater = LayoutInflater.from(fragment.getActivity());
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.edit_text_dialog, null);

        final EditText text = (EditText) layout.findViewById(R.id.editTextDialog);
        text.setText(someBigText);


        controller.dialogHelper.createActionDialog(fragment, R.string.script, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        String snippetCommand = text.getText().toString();
                        controller.startTerminalWithSnippet(fragment, snippetCommand);
                        dialog.cancel();
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE: {

                        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        dialog.dismiss();
                        break;
                    }
                }}
        }, text, layout);
    }

    /**
     * Restarts the remote-to-remote transfer with the given values; the dialog and button
     * arguments are not used.
     */
    void retryTransfer(
            SftpFileSystemFragment fragment, List files, String path, SftpConnectionListener progressMonitor, DialogInterface dialog, int which)
    {
        controller.transferBetweenRemoteHosts(fragment, files, path, progressMonitor);
    }

    /**
     * Called with the total byte size of the selected items. Over the limit, when both panes have
     * an SSH connection, the dialog's positive button replaces the transfer with an scp command
     * built for the two hosts, and its negative button transfers anyway. When a connection is
     * missing, the dialog gets a SftpDialogConfirmListener instead. At or under the limit the
     * transfer starts at once.
     */
    @Override
    public void onSizeCalculated(long size) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());

        String[] scpScaleArray = fragment.getActivity().getResources().getStringArray(R.array.max_scp_size);
        // The preference stores an index into the max_scp_size array, not a size; without a stored
        // value the middle entry is used, e.g. index 2 of a five-entry array.
        long limit = parseSizeLimit(scpScaleArray[preferences.getInt(controller.maxSizeLimitKey, scpScaleArray.length / 2)]);

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // The progress dialog is closed because the transfer is replaced by an scp
                        // command that runs in a terminal.
                        controller.progressDialog.dismiss();
                        controller.clearProgressDialog();
                        dialog.cancel();
                        String scpCommand = controller.buildScpCommand(fragment, files, path, controller.dialogHelper.getUri2());
                        showScriptDialog(scpCommand);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        controller.transferBetweenRemoteHosts(fragment, files, path, listener);
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new SftpDialogCancelListener(this);

        if (size > limit && fragment.getSftpManager().getSshConnection() != null && controller.getOtherFragment(fragment).getSftpManager().getSshConnection() != null ) {
            controller.dialogHelper.showScpDialog(fragment, confirmListener, cancelListener, controller.getOtherFragment(fragment));

        } else if (size > limit) {
            controller.dialogHelper.showScpDialog(fragment,
                    new SftpDialogConfirmListener(this, fragment, files, path, listener), cancelListener,
                    controller.getOtherFragment(fragment));
        } else {
            controller.transferBetweenRemoteHosts(fragment, files, path, listener);
        }

    }
}
