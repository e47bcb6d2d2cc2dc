/*
 * Builds and shows the AlertDialogs of the SFTP file browser: new-folder, file action, rename,
 * delete, script and editor prompts, browser settings, transfer errors, S3 storage class, file
 * permissions and the SCP host choice. Most methods inflate a layout, wire the caller's listener
 * to the buttons and show the dialog at once. Some state lives on the instance and is shared
 * between calls. bindPermissionsView binds the nine permission checkboxes and the octal label,
 * which computeMode and ModeCheckListener read later. showScpDialog stores the chosen URI and
 * connection, which callers read back through getUri2 and getConnection after its listener fires.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.SftpConnector;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;

import java.io.File;
import java.net.URI;

/**
 * The dialogs built here share the instance fields. A second permissions dialog from the same
 * instance rebinds the checkbox fields that the first dialog's save button and listeners read.
 */
public class SftpDialogs {

    /**
     * Picks which error message showTransferErrorDialog formats: remove selects the removal text,
     * and any other value selects the transfer text.
     */
    public enum TransferAction {
        remove,
        transfer
    }
    /**
     * Host chosen in showScpDialog, read through getUri2. It stays null until a branch there sets
     * it, and it carries over to later calls on the same instance, where its null checks treat it
     * as already chosen.
     */
    private URI selectedUri;
    /**
     * Connection set in the same branches as selectedUri, so the two always describe the same
     * host.
     */
    private Connection connection;
    /**
     * Preferences key under which the settings seek bar stores its index into the max_scp_size
     * array, not a size value.
     */
    private String maxSizeLimitKey = "Max_size_limit_scp";
    /**
     * Label set by bindPermissionsView and rewritten by ModeCheckListener on every checkbox
     * toggle.
     */
    private TextView octalText;

    /**
     * One checkbox per permission bit, bound by bindPermissionsView. computeMode reads all nine,
     * so they must be bound before it runs.
     */
    private CheckBox readOwner;
    private CheckBox readGroup;
    private CheckBox readOther;
    private CheckBox writeOwner;
    private CheckBox writeGroup;
    private CheckBox writeOther;
    private CheckBox execOwner;
    private CheckBox execGroup;
    private CheckBox execOther;

    /**
     * Base-8 text with no leading zero, e.g. 493 gives "755".
     */
    private String toOctal(int i) {
        return Integer.toOctalString(i);
    }


    /**
     * Reports a button click as a cancel; the clicked button index is ignored.
     */
    static void dispatchCancel(DialogInterface.OnCancelListener onCancelListener, DialogInterface dialog, int which) {
        onCancelListener.onCancel(dialog);
    }

    /**
     * One instance serves all nine checkboxes. Each toggle recomputes the mode from every box, so
     * the label stays correct whichever box changed.
     */
    private class ModeCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            octalText.setText(toOctal(computeMode()));
        }

    }

    /**
     * Both buttons get null listeners, so either one only closes the dialog. The dialog is
     * returned without being shown.
     */
    public AlertDialog createNewFolderDialog(Context context,
                                             View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.sftp_new_folder_dialog_tile);
        alert.setPositiveButton(R.string.ok, null);
        alert.setNegativeButton(R.string.cancel, null);
        alert.setView(view);
        return alert.create();
    }

    /**
     * res is a string resource id that selects the dialog variant, and any id not listed throws
     * IllegalArgumentException. editText is used only by the new-folder, rename and editor-choice
     * variants. The dialog is shown before it is returned.
     */
    public Dialog createActionDialog(final SftpFileSystemFragment fragmentBrowser,
                                             int res,
                                             final DialogInterface.OnClickListener listener,
                                             final EditText editText,
                                             View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(fragmentBrowser.getActivity());
        // The editor-action listeners are created before the dialog exists. This final one-slot
        // array lets them reach the dialog that is stored in it after create().
        final AlertDialog[] shownDialog = new AlertDialog[1];
        switch (res) {
            case R.string.sftp_new_folder_dialog_tile:
                alert.setTitle(R.string.sftp_new_folder_dialog_tile);
                alert.setView(view);
                alert.setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, null);
                // The Done key hands the listener the dialog shown at the end of the method.
                editText.setSingleLine();
                editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                // Returning false leaves the key's default handling to the editor after the
                // listener has run.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            listener.onClick(shownDialog[0], DialogInterface.BUTTON_POSITIVE);
                            // The listener is called directly rather than through the button, so
                            // the builder's automatic dismiss does not happen and the dialog is
                            // closed here.
                            shownDialog[0].dismiss();
                        }
                        return false;
                    }
                });
                editText.setHint(R.string.folder_name_hint);
                break;
            case R.string.sftp_remote_file_action_title:
                alert.setTitle(R.string.sftp_remote_file_action_title);
                alert.setMessage(R.string.sftp_remote_file_action_message);
                alert.setPositiveButton(R.string.sftp_positive_button_text, listener);
                // For S3 there is only Cancel. For a non-local SSH host, Cancel moves to the
                // neutral slot and the negative slot becomes edit-in-terminal with the same
                // listener, so that listener must tell BUTTON_POSITIVE from BUTTON_NEGATIVE by
                // which.
                if (fragmentBrowser.getSftpManager().isS3Manager()){
                    alert.setNegativeButton(R.string.cancel, null);
                }else if (fragmentBrowser.getSftpManager().getSshConnection().getHostType() != HostType.local) {
                    alert.setNeutralButton(R.string.cancel, null);
                    alert.setNegativeButton(R.string.edit_in_terminal, listener);
                } else {
                    alert.setNegativeButton(R.string.cancel, null);
                }
                break;
            // No buttons and cancel disabled, so back presses and outside taps do not close it;
            // the caller has to dismiss the returned dialog.
            case R.string.sftp_local_temp_file_action:
                alert.setTitle(R.string.default_dialog_alert_title)
                        .setMessage(R.string.sftp_local_temp_file_action)
                        .setView(view)
                        .setCancelable(false);
                break;
            case R.string.sftp_rename_dialog_title:
                alert.setTitle(R.string.sftp_rename_dialog_title);
                alert.setView(view);
                alert.setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null);
                editText.setSingleLine();
                editText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // Unlike the new-folder case, nothing is dismissed here, so the dialog
                            // stays open after the listener runs unless the listener closes it.
                            listener.onClick(shownDialog[0], DialogInterface.BUTTON_POSITIVE);
                        }
                        return false;
                    }
                });
                editText.setHint(R.string.hint_name);
                break;
            case R.string.sftp_delete_dialog_message:
                alert.setIcon(R.drawable.ic_warning_grey600_36dp);
                alert.setTitle(R.string.default_dialog_alert_title)
                        .setMessage(R.string.sftp_delete_dialog_message);
                alert.setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null);
                break;
            // Both buttons go to listener, so it also receives Cancel, as BUTTON_NEGATIVE.
            case R.string.script:
                alert.setTitle(R.string.script);
                alert.setView(view);
                alert.setPositiveButton(R.string.put, listener);
                alert.setNegativeButton(R.string.cancel, listener);
                break;
            case R.string.sftp_remote_file_select_editor_title:
                alert.setTitle(R.string.sftp_remote_file_select_editor_title);
                alert.setView(view);
                // editText is shown only while the custom-editor radio is checked and removed from
                // layout (GONE) otherwise. Its first visibility comes from the layout.
                final RadioButton button = (RadioButton) view.findViewById(R.id.button_custom_editor);
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            editText.setVisibility(View.VISIBLE);
                        } else {
                            editText.setVisibility(View.GONE);
                        }
                    }
                });
                alert.setMessage(R.string.sftp_remote_file_select_editor_message);
                alert.setPositiveButton(R.string.sftp_remote_file_select_editor_positive_button_text, listener);
                alert.setNegativeButton(R.string.cancel, null);
                break;
            default:
                throw new IllegalArgumentException("'int res' param has no diclaration");
        }
        final AlertDialog dialog3 = alert.create();
        // Filled before show() so that a Done press in the text field always finds the dialog.
        shownDialog[0] = dialog3;

        // AlertDialog creates its buttons when shown, so getButton below would return null before
        // this call.
        dialog3.show();

        if (res == R.string.sftp_remote_file_select_editor_title) {
            Button pos = dialog3.getButton(AlertDialog.BUTTON_POSITIVE);
            final RadioButton b = (RadioButton) view.findViewById(R.id.button_custom_editor);
            // Replacing the positive button's click listener skips the builder's auto-dismiss. The
            // dialog can then stay open to show the empty-field error, and it is dismissed
            // explicitly on success. With the custom radio checked and an empty field, the
            // listener is not called.
            pos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (b.isChecked()) {
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            editText.setError("Field can't be empty!");
                        } else {
                            listener.onClick(dialog3, AlertDialog.BUTTON_POSITIVE);
                            dialog3.dismiss();
                        }
                    } else {
                        listener.onClick(dialog3, AlertDialog.BUTTON_POSITIVE);
                        dialog3.dismiss();
                    }
                }
            });
        }
        return dialog3;
    }

    /**
     * Returns the host stored by showScpDialog, or null if none was chosen.
     */
    public URI getUri2() {
        return selectedUri;
    }

    /**
     * A null context returns without showing anything. The two checkboxes default to checked when
     * no value is stored. The seek bar saves its position as soon as a drag ends, whatever button
     * is pressed later. The checkboxes are saved only on OK.
     */
    public void showSettingsDialog(Context context, final DialogInterface.OnClickListener onClickListener) {
        if (context == null) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlertDialog.Builder getName = new AlertDialog.Builder(context);
        getName.setTitle(R.string.preferences);
        getName.setCancelable(true);
        View layout;
        layout = LayoutInflater.from(context).inflate(R.layout.sftp_settings, null);
        getName.setView(layout);
        final CheckBox hideElement = ((CheckBox) layout.findViewById(R.id.checkBox_hide_files));
        final CheckBox infoForFiles = ((CheckBox) layout.findViewById(R.id.checkBox_hide_info));
        hideElement.setChecked(prefs.getBoolean("show_hidden_settings", true));
        infoForFiles.setChecked(prefs.getBoolean("more_info_for_files", true));

        final String[] categories = context.getResources().getStringArray(R.array.max_scp_size);

        final TextView titleText = ((TextView) layout.findViewById(R.id.textViewMaxSize));
        final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBarMaxSize);
        // Max is length minus one so progress indexes categories directly; with 5 entries progress
        // runs 0 to 4.
        seekBar.setMax(categories.length - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // commit() writes synchronously, and the value is kept even if the dialog is then
                // cancelled.
                prefs.edit().putInt(maxSizeLimitKey, seekBar.getProgress()).commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                titleText.setText(categories[progress]);
            }
        });
        // The default is the middle entry: 5 entries give 5 / 2 = 2. setProgress notifies
        // onProgressChanged only when the value differs from the bar's current 0, so the label is
        // also set directly on the next line.
        seekBar.setProgress(prefs.getInt(maxSizeLimitKey, categories.length / 2));
        titleText.setText(categories[prefs.getInt(maxSizeLimitKey, categories.length / 2)]);
        getName.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves and notifies only when a checkbox differs from its stored value, so the
                // caller's listener does not run on an unchanged OK.
                if (prefs.getBoolean("show_hidden_settings", true) != hideElement.isChecked() ||
                        prefs.getBoolean("more_info_for_files", true) != infoForFiles.isChecked()) {
                    prefs.edit().putBoolean("show_hidden_settings", hideElement.isChecked())
                            .putBoolean("more_info_for_files", infoForFiles.isChecked()).apply();
                    onClickListener.onClick(dialog, which);
                }
            }
        });
        getName.setNegativeButton(R.string.cancel, null);
        getName.create().show();
    }

    /**
     * A null context is logged and ignored. The dialog can't be cancelled, so one of the four
     * layout buttons has to be pressed.
     */
    public void showTransferErrorDialog(Context context, final View.OnClickListener onClickListener,
                                        String sourcePath,
                                        String targetPath, TransferAction action) {
        if (context == null) {
            timber.log.Timber.e("showTransferErrorAlertDialog, context == null");
            return;
        }
        AlertDialog.Builder getError = new AlertDialog.Builder(context);
        getError.setTitle(R.string.sftp_error_dialog_title)
                .setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.sftp_dialog_error_transfer, null);
        Button mSkipBtn = (Button) view.findViewById(R.id.btnSkip);
        Button mSkipAllBtn = (Button) view.findViewById(R.id.btnSkipAll);
        Button mCancelAllBtn = (Button) view.findViewById(R.id.btnCancel);
        Button mRetryBtn = (Button) view.findViewById(R.id.btnRetry);
        getError.setView(view);
        // Both messages take sourcePath and targetPath as format arguments, in that order.
        if (action == TransferAction.remove) {
            getError.setMessage(context.getString(R.string.sftp_error_message_remove_file, sourcePath, targetPath));
        } else {
            getError.setMessage(context.getString(R.string.sftp_error_message_transfer_file, sourcePath, targetPath));
        }
        final AlertDialog alert = getError.create();
        alert.show();
        // Shared by all four buttons: it dismisses first, then passes the clicked View so the
        // caller can tell the buttons apart by id.
        View.OnClickListener std = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                onClickListener.onClick(v);
            }
        };

        mSkipBtn.setOnClickListener(std);
        mSkipAllBtn.setOnClickListener(std);
        mRetryBtn.setOnClickListener(std);
        mCancelAllBtn.setOnClickListener(std);
    }

    /**
     * Preselects the radio for the current class; any other class leaves all three unchecked. Save
     * maps the radios back to a class and asks the manager for a change only when the class
     * differs.
     */
    public void showStorageClassDialog(final SftpFileSystemFragment fragment,
                                       final DialogInterface.OnClickListener onClickListener,
                                       DialogInterface.OnCancelListener onCancelListener, final FileModel fileModel, final StorageClass storageClass){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getActivity());
        alertDialog.setTitle("Change storage class");
        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.storage_class_layout, null);
        final RadioButton storageStandard = (RadioButton)view.findViewById(R.id.radio1);
        final RadioButton storageIA = (RadioButton)view.findViewById(R.id.radio2);
        final RadioButton storageRRS = (RadioButton)view.findViewById(R.id.radio3);
        switch (storageClass){
            case Standard:
                storageStandard.setChecked(true);
                break;
            case ReducedRedundancy:
                storageRRS.setChecked(true);
                break;
            case StandardInfrequentAccess:
                storageIA.setChecked(true);
                break;
        }
        alertDialog.setView(view);
        // Standard is the fallback when neither IA nor RRS is checked, which includes the case
        // where no radio is checked. E.g. current Standard and IA checked requests
        // StandardInfrequentAccess.
        alertDialog.setPositiveButton(R.string.save, (dialog, which) -> {
            StorageClass storageClass1 = StorageClass.Standard;
            if(storageIA.isChecked()){
                storageClass1 = StorageClass.StandardInfrequentAccess;
            } else if(storageRRS.isChecked()) {
                storageClass1 = StorageClass.ReducedRedundancy;
            }
            if (!storageClass1.equals(storageClass)) {
                // The caller's listener runs only from onStorageClass, after the manager reports
                // back, while the dialog is dismissed right away below.
                fragment.getSftpManager().changeStorageClass(fileModel.getName(), storageClass1, new AbstractSftpManager.StorageClassCallback() {
                    @Override
                    public void onDone() {
                        // This path only logs; the caller's listener is not called from it.
                        timber.log.Timber.d("--- Error change storage class");
                    }
                    @Override
                    public void onStorageClass(StorageClass storageClass) {
                        onClickListener.onClick(dialog, which);
                    }
                });

            }
            dialog.dismiss();

        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
    }

    /**
     * The positive button goes straight to onClickListener. The negative button wraps
     * onCancelListener in DispatchCancelClickListener, and back or outside cancels reach
     * onCancelListener directly.
     */
    public void showAwsS3Dialog(final SftpFileSystemFragment fragment,
                                final DialogInterface.OnClickListener onClickListener,
                                DialogInterface.OnCancelListener onCancelListener, SftpFileSystemFragment fragment2) {
        String body = fragment.getString(R.string.sftp_aws_s3_dialog_message);
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.sftp_scp_dialog_title)
                .setMessage(body)
                .setPositiveButton("Yes, via device.", onClickListener)
                .setNegativeButton(android.R.string.cancel,
                        new DispatchCancelClickListener(onCancelListener))
                .setOnCancelListener(onCancelListener).show();
    }

    /**
     * Adds the octal weight of each checked box (256 = 0400, 32 = 040 and so on). E.g. owner rwx,
     * group rx and other rx give 256+128+64+32+8+4+1 = 493 = 0755. Only these nine bits can be
     * set, and the checkbox fields must already be bound.
     */
    private int computeMode() {
        int mode = 0;
        if (readOwner.isChecked()) {
            mode += 256;
        }
        if (readGroup.isChecked()) {
            mode += 32;
        }
        if (readOther.isChecked()) {
            mode += 4;
        }
        if (writeOwner.isChecked()) {
            mode += 128;
        }
        if (writeGroup.isChecked()) {
            mode += 16;
        }
        if (writeOther.isChecked()) {
            mode += 2;
        }
        if (execOwner.isChecked()) {
            mode += 64;
        }
        if (execGroup.isChecked()) {
            mode += 8;
        }
        if (execOther.isChecked()) {
            mode += 1;
        }
        return mode;
    }

    /**
     * Save joins the current path and a name with File.separator, e.g. "/home/u" and "a.txt" give
     * "/home/u/a.txt". The mode change targets the old path, so it must run before the rename.
     * Both calls are made even when the name is unchanged and the two paths are equal.
     */
    public void showPermissionsDialog(final SftpFileSystemFragment fragment, final FileModel selectedFileModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.permissions_title);
        LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.permissions_dialog_table, null);
        final EditText nameEdit = (EditText) view.findViewById(R.id.file_name);
        nameEdit.setText(selectedFileModel.getName());
        bindPermissionsView(fragment, view, selectedFileModel);
        view.requestFocus();
        builder.setView(view);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int mode = computeMode();
                String path = fragment.getCurrentPath() + File.separator + selectedFileModel.getName();
                String newPath = fragment.getCurrentPath() + File.separator + nameEdit.getText().toString();
                fragment.getSftpManager().changeMode(path, mode);
                fragment.getSftpManager().rename(path, newPath);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Column 1 must split on single spaces into exactly three tokens; tokens 1 and 2 fill the
     * owner and group labels. E.g. "a b c" shows owner b and group c. Any other count, including
     * one caused by repeated spaces, hides the ownership table.
     */
    private void bindPermissionsView(SftpFileSystemFragment fragment, View v, FileModel fileModel) {
        TextView ownerText = (TextView) v.findViewById(R.id.owner_text);
        TextView groupText = (TextView) v.findViewById(R.id.owner_group_text);
        octalText = (TextView) v.findViewById(R.id.octal_text);
        TableLayout ownershipLayout = (TableLayout) v.findViewById(R.id.ownership_layout);
        String ownerAndGroup = fileModel.getColumn(1);
        String[] split = ownerAndGroup.split(" ");
        if (split.length == 3) {
            ownerText.setText(split[1]);
            groupText.setText(split[2]);
        } else {
            ownershipLayout.setVisibility(View.GONE);
        }
        readOwner = (CheckBox) v.findViewById(R.id.CheckBoxReadO);
        readGroup = (CheckBox) v.findViewById(R.id.CheckBoxReadR);
        readOther = (CheckBox) v.findViewById(R.id.CheckBoxReadA);
        writeOwner = (CheckBox) v.findViewById(R.id.checkBoxWriteO);
        writeGroup = (CheckBox) v.findViewById(R.id.checkBoxWriteR);
        writeOther = (CheckBox) v.findViewById(R.id.checkBoxWriteA);
        execOwner = (CheckBox) v.findViewById(R.id.CheckBoxExeO);
        execGroup = (CheckBox) v.findViewById(R.id.CheckBoxExeR);
        execOther = (CheckBox) v.findViewById(R.id.CheckBoxExeA);
        // When the manager id is 0, only the owner boxes can be changed; the group and other boxes
        // still show their bits.
        long id = fragment.getSftpManager().getId();
        if(id==0) {
            readGroup.setEnabled(false);
            readOther.setEnabled(false);
            writeGroup.setEnabled(false);
            writeOther.setEnabled(false);
            execGroup.setEnabled(false);
            execOther.setEnabled(false);
        }

        // Boxes are checked before the listeners are attached, so this initial setup does not
        // trigger a recompute for each box.
        int mode = fileModel.getMode();
        readOwner.setChecked((mode & 0400) != 0);
        writeOwner.setChecked((mode & 0200) != 0);
        readGroup.setChecked((mode & 040) != 0);
        writeGroup.setChecked((mode & 020) != 0);
        readOther.setChecked((mode & 04) != 0);
        writeOther.setChecked((mode & 02) != 0);
        execOther.setChecked((mode & 01) != 0);
        execOwner.setChecked((mode & 0100) != 0);
        execGroup.setChecked((mode & 010) != 0);
        ModeCheckListener l = new ModeCheckListener();
        readOwner.setOnCheckedChangeListener(l);
        writeOwner.setOnCheckedChangeListener(l);
        readGroup.setOnCheckedChangeListener(l);
        writeGroup.setOnCheckedChangeListener(l);
        readOther.setOnCheckedChangeListener(l);
        writeOther.setOnCheckedChangeListener(l);
        execOther.setOnCheckedChangeListener(l);
        execOwner.setOnCheckedChangeListener(l);
        execGroup.setOnCheckedChangeListener(l);
        // The mask drops bits above the nine permission bits, e.g. 0100644 shows "644".
        octalText.setText(toOctal(mode & 0777));
    }

    /**
     * Connection chosen in showScpDialog, paired with getUri2.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Chooses through which of two browser panes' SSH connections SCP runs. The choice is offered
     * only when both panes have a connection; otherwise every button reports BUTTON_NEGATIVE. It
     * is preselected from, in order: the terminal's current URI matching a pane, both panes
     * sharing one URI, or a pane with a terminal session. If none applies, the radio state decides
     * on positive.
     */
    public void showScpDialog(final SftpFileSystemFragment fragment,
                              final DialogInterface.OnClickListener onClickListener,
                              DialogInterface.OnCancelListener onCancelListener, SftpFileSystemFragment fragment2) {
        String body = fragment.getString(R.string.sftp_scp_dialog_message);
        View view = View.inflate(fragment.getActivity(), R.layout.sftp_dialog_scp, null);
        ((TextView) view.findViewById(R.id.textViewMessage)).setText(body);
        final RadioButton button1 = (RadioButton) view.findViewById(R.id.radioFirstUri);
        final RadioButton button2 = (RadioButton) view.findViewById(R.id.radioSecondUri);
        final boolean radioButtonsEnabled = fragment.getSftpManager().getSshConnection() != null && fragment2.getSftpManager().getSshConnection() != null;

        if (radioButtonsEnabled) {
            button1.setText(fragment.getSftpManager().getSshConnection().getUri().getAuthority());
            button2.setText(fragment2.getSftpManager().getSshConnection().getUri().getAuthority());
            // Outside TerminalActivity the URI stays localUri, so the terminal match below is
            // skipped.
            URI fragUri = SftpConnector.localUri;
            if (fragment.getActivity() instanceof TerminalActivity) {
                fragUri = ((TerminalActivity) fragment.getActivity()).getCurrentUri();
            }
            // When the host to use is already known, the host chooser is hidden
            if (!fragUri.equals(SftpConnector.localUri)) {
                if (fragUri.equals(fragment.getSftpManager().getSshConnection().getUri())) {
                    connection = fragment.getSftpManager().getSshConnection();
                    selectedUri = fragUri;
                    ((View) button1.getParent().getParent()).setVisibility(View.GONE);
                } else if (fragUri.equals(fragment2.getSftpManager().getSshConnection().getUri())) {
                    connection = fragment2.getSftpManager().getSshConnection();
                    selectedUri = fragUri;
                    ((View) button1.getParent().getParent()).setVisibility(View.GONE);
                }
            }
            // Both panes point at the same host, so there is nothing to choose; this overwrites
            // any earlier match with the same host.
            if (fragment.getSftpManager().getSshConnection().getUri().equals(
                    fragment2.getSftpManager().getSshConnection().getUri())) {
                connection = fragment.getSftpManager().getSshConnection();
                selectedUri = fragment.getSftpManager().getSshConnection().getUri();
                ((View) button1.getParent().getParent()).setVisibility(View.GONE);
            }
            if (selectedUri == null) {
                // The first pane's terminal session wins when both panes have one.
                if (fragment.getSftpManager().getTerminalSession() != null) {
                    connection = fragment.getSftpManager().getSshConnection();
                    selectedUri = fragment.getSftpManager().getSshConnection().getUri();
                    ((View) button1.getParent().getParent()).setVisibility(View.GONE);
                } else if (fragment2.getSftpManager().getTerminalSession() != null) {
                    connection = fragment2.getSftpManager().getSshConnection();
                    selectedUri = fragment2.getSftpManager().getSshConnection().getUri();
                    ((View) button1.getParent().getParent()).setVisibility(View.GONE);
                }
            }
        }

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without both connections even the positive button is reported as negative, so
                // the caller never reads an unset selection.
                if (!radioButtonsEnabled) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (selectedUri == null) {
                        // Anything other than the first radio, including no radio checked, picks
                        // the second pane.
                        if (button1.isChecked()) {
                            selectedUri = fragment.getSftpManager().getSshConnection().getUri();
                            connection = fragment.getSftpManager().getSshConnection();
                        } else {
                            selectedUri = fragment2.getSftpManager().getSshConnection().getUri();
                            connection = fragment2.getSftpManager().getSshConnection();
                        }
                    }
                }
                // Passes the original which; the caller reads the result through getUri2 and
                // getConnection.
                onClickListener.onClick(dialog, which);
            }
        };
        // The negative button goes to clickListener like the positive one, and only back or
        // outside cancels reach onCancelListener.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.sftp_scp_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.sftp_scp_positive_button_text, clickListener)
                .setNegativeButton(R.string.sftp_scp_negative_button_text, clickListener)
                .setOnCancelListener(onCancelListener);
        alertDialog.show();
    }
}
