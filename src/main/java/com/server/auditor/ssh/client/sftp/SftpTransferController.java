/*
 * Coordinates file work between two file panes. This covers copying items in either direction
 * between local storage and remote hosts, renaming, building scp commands, and opening a remote
 * file in a terminal editor. A remote file can also be edited by downloading it into a temp folder
 * on external storage, then offering to upload it back when the external viewer returns. Transfers
 * go through transferFiles, which shows a progress dialog and picks a manager method from the host
 * types of both panes. Mutable flags shared across callbacks, mainly editingTempFile and
 * uploadPending, steer that routing. setFragments must be called with both panes before any method
 * that looks up the other pane.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SftpTransferController {
    /**
     * The two panes; every "other pane" lookup returns the first entry not equal to the given one.
     */
    private List<Fragment> fragments;
    /**
     * At most one progress dialog is held; showProgressDialog replaces any previous one and
     * clearProgressDialog drops the reference.
     */
    AlertDialog progressDialog;
    /**
     * Listener for the transfer shown in the progress dialog, rebuilt by each transferFiles call
     * and used by the Cancel button.
     */
    private SftpConnectionListener progressMonitor;
    /**
     * Each entry ends with a space so a quoted path can be appended directly; runEditorCommand
     * picks one by radio button position.
     */
    private String[] editorCommands = {"vi ", "vim ", "emacs ", "nano "};
    /**
     * Fixed folder on external storage, computed once when the class loads, that holds downloaded
     * files being edited.
     */
    private static final String tempDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Server_Auditor_Temp";
    /**
     * True from choosing to view a remote file until the viewer returns or the transfer is
     * cancelled; while set, transfers target the temp folder and a finished transfer opens the
     * temp file.
     */
    boolean editingTempFile = false;
    private SftpFileSystemFragment transferFragment;
    private String tempFilePath;
    private String tempFolderPath;
    /**
     * Preference key holding an index into the max_scp_size array, read by SftpFileActionsDialog.
     */
    String maxSizeLimitKey = "Max_size_limit_scp";
    /**
     * Set when the user chooses to upload an edited temp file; transferFiles then uploads from the
     * temp folder ahead of its normal routing.
     */
    private boolean uploadPending = false;
    SftpDialogs dialogHelper = new SftpDialogs();
    Fragment sftpFragment;

    public SftpTransferController(SftpFragment sftpFragment) {
        this.sftpFragment = sftpFragment;
    }

    public AlertDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Returns the host type of the first other pane that has an SSH connection, or null when none
     * has one, so callers comparing with HostType.local treat a missing connection as non-local.
     */
    public HostType getOtherHostType(SftpFileSystemFragment fragment) {
        for (Fragment item: fragments) {
            if (!fragment.equals(item)) {
                final SftpFileSystemFragment otherManager = (SftpFileSystemFragment)item;
                if (otherManager.getSftpManager().getSshConnection() != null) {
                    return otherManager.getSftpManager().getSshConnection().getHostType();
                }
            }
        }
        return null;
    }

    /**
     * Runs after the external viewer opened by openLocalFile returns, offering to upload the
     * edited temp file back or to discard it. The flag is cleared first so one edit yields one
     * such dialog.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7 is the request code used when the temp file was opened in an external viewer
        if (requestCode == 7 && editingTempFile) {
            editingTempFile = false;
            File tempFile = new File(tempFilePath);
            View dialogLayout = View.inflate(transferFragment.getContext(), R.layout.sftp_dialog_temp_file, null);
            final Dialog dialog = dialogHelper.createActionDialog(transferFragment, R.string.sftp_local_temp_file_action,
                    null, null, dialogLayout);
            dialogLayout.findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the flag before transferSingleFile makes transferFiles upload from
                    // the temp folder through the pane the file was downloaded from.
                    uploadPending = true;
                    SftpFileSystemFragment fragment = transferFragment;
                    // Describes the local temp file so the upload sends it under the same name.
                    FileModel model = new FileModel(tempFile.getName(), tempFile.getAbsolutePath(),
                            tempFile.length(), tempFile.isDirectory(), 0);
                    transferSingleFile(fragment, model);
                    dialog.dismiss();
                }
            });
            dialogLayout.findViewById(R.id.buttonDiscard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearTempDirectory();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Keeps the two most recent editor choices. Traced: with lastEditor "" and lastButOne "vim ",
     * saving "nano " keeps "vim " as lastButOne and stores "nano ". Saving "vi " next shifts "nano
     * " down. Saving the same editor twice in a row leaves it in lastButOne and empties
     * lastEditor, so one value never fills both slots.
     */
    public void saveLastEditor(Context context, String s){
        SharedPreferences sharedPref = context.getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE);

        String lastEditor = sharedPref.getString("lastEditor", "");

        String lastButOne;
        if (TextUtils.isEmpty(lastEditor)) {
            lastButOne = sharedPref.getString("lastButOne", "");
        } else lastButOne = String.valueOf(lastEditor);

        lastEditor = String.valueOf(s);

        if (lastEditor.equals(lastButOne)) {
            lastEditor = "";
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lastEditor", lastEditor);
        editor.putString("lastButOne", lastButOne);
        editor.apply();
    }

    /**
     * Builds the listener that drives the progress layout. Counters live in the anonymous object
     * and every view update is posted with runOnUiThread. One bar shows bytes of the current item;
     * the second shows bytes of the whole batch once a total is known.
     */
    private SftpConnectionListener createProgressMonitor(final SftpFileSystemFragment fragment, final View dialogLayout) {
        final TextView titleText = (TextView) dialogLayout.findViewById(R.id.spiner_dropdown_title);
        titleText.setEllipsize(null);
        titleText.setSingleLine(false);
        final TextView fromText = (TextView) dialogLayout.findViewById(R.id.tvTransferFrom);
        final TextView toText = (TextView) dialogLayout.findViewById(R.id.tvTransferTo);
        final TextView leftAtText = (TextView) dialogLayout.findViewById(R.id.textViewSubLeftAt);
        final TextView todayText = (TextView) dialogLayout.findViewById(R.id.textViewToday);
        final ProgressBar subscriptProgress = (ProgressBar) dialogLayout.findViewById(R.id.progressBarSubscript);
        final TextView totalText = (TextView) dialogLayout.findViewById(R.id.textViewTotal);
        final TextView currentText = (TextView) dialogLayout.findViewById(R.id.textViewCurrent);
        final ProgressBar additionalProgress = (ProgressBar) dialogLayout.findViewById(R.id.additionalProgressBar);

        return new SftpConnectionListener() {
            long totalSize = 0;
            float fileBytesSent;
            float fileSize;
            float totalBytesSent = 0;
            boolean running = true;


            // Invoked by the Cancel button: clears running so every later canCancel returns false,
            // and asks the pane's manager to cancel transferring.
            @Override
            public void onStart() {
                timber.log.Timber.d("--- SftpTransferProgressMonitor: stop()");
                running = false;
                final SftpManager sftpManager = (SftpManager)fragment.getSftpManager();
                sftpManager.cancelTransferring();
            }

            // Called per item with its size. fileSize is set to 1 right away so a canCancel
            // arriving before the posted update avoids a division by zero; the real size replaces
            // it on the UI thread.
            @Override
            public void onItem(int op, final String src, final String dest, final long size) {
                timber.log.Timber.d("--- SftpTransferProgressMonitor: Init from %s to %s, size of data: %s", src, dest, size);
                this.fileBytesSent = 0;
                this.fileSize = 1;
                fragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        titleText.setVisibility(View.GONE);
                        ((View) additionalProgress.getParent()).setVisibility(View.VISIBLE);

                        fromText.setText(src);
                        toText.setText(dest);

                        leftAtText.setVisibility(View.VISIBLE);
                        leftAtText.setText(formatSize(size, true));
                        fileSize = size;

                        todayText.setVisibility(View.VISIBLE);
                        todayText.setText(String.valueOf(0));
                        subscriptProgress.setMax(100);


                        // When the batch total equals this item's size, the overall bar would
                        // repeat the per-file bar, so it and its percentage are hidden.
                        if (totalSize == fileSize) {
                            additionalProgress.setVisibility(View.GONE);
                            currentText.setVisibility(View.GONE);
                        } else {
                            additionalProgress.setVisibility(View.VISIBLE);
                            additionalProgress.setMax(100);
                            totalText.setText((formatSize(totalSize, true)));
                        }
                    }
                });

            }

            // Receives the bytes sent since the last call and returns whether to continue.
            // Example: with fileSize 2000, two chunks of 500 show 50%, and percentages are capped
            // at 100. The batch bar updates only after onSizeChanged has set a nonzero total. The
            // returned flag does not wait for the posted update.
            @Override
            public boolean canCancel(final long size) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        fileBytesSent += size;
                        int percent = Math.round(fileBytesSent / fileSize * 100);
                        if (percent > 100) percent = 100;

                        todayText.setText(percent + "%");
                        if (subscriptProgress.isIndeterminate()) {
                            subscriptProgress.setIndeterminate(false);
                        }
                        subscriptProgress.setProgress(percent);

                        totalBytesSent += size;
                        if (totalSize != 0) {
                            int totalPercent = Math.round(totalBytesSent / totalSize * 100);
                            if (totalPercent > 100) totalPercent = 100;

                            currentText.setText(totalPercent + "%");

                            if (additionalProgress.isIndeterminate()) {
                                additionalProgress.setIndeterminate(false);
                            }
                            additionalProgress.setProgress(totalPercent);
                        }
                    }
                });
                return running;
            }

            // When the download was for editing, opens the temp file in an external app once the
            // transfer ends; openLocalFile gets null and falls back to tempFilePath.
            @Override
            public void onEnd() {
                timber.log.Timber.d("--- SftpTransferProgressMonitor: end()");
                fragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (editingTempFile) {
                            openLocalFile(sftpFragment, null);
                        }
                    }
                });
            }

            // Stores the byte total of the whole batch, used for the second bar.
            @Override
            public void onSizeChanged(final long size) {
                timber.log.Timber.d("--- SftpTransferProgressMonitor: Total size = %s", size);
                totalSize = size;
            }
        };

    }

    /**
     * Human-readable size: with si the unit is 1000 and prefixes k M G T P E, otherwise 1024 with
     * Ki-style prefixes. The exponent is the floor of the logarithm in that base, so 1500 with si
     * gives "1.5 kB" and 2048 without si gives "2.0 KiB". Values below one unit print as plain
     * bytes like "999 B". Locale.US keeps the decimal separator a dot.
     */
    public static String formatSize(long value, boolean si) {
        int unit = si ? 1000 : 1024;
        if (value < unit) return value + " B";
        int exp = (int) (Math.log(value) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", value / Math.pow(unit, exp), pre);
    }

    /**
     * Builds one scp command copying the items from this pane's host (uri2) to the other pane's
     * host (uri1) at path. The host equal to destinationUri, which defaults to uri2, gets no
     * user@host prefix and no port option. Example: this pane on port 22, the other as v@b on port
     * 2222, a null destinationUri and item /home/f.txt give "scp -P 2222 '/home/f.txt'
     * v@b:'/tmp'".
     */
    String buildScpCommand(SftpFileSystemFragment fragment, List<FileModel> items, String path, URI destinationUri) {
        StringBuilder builder = new StringBuilder();
        builder.append("scp ");

        URI uri1 = getOtherFragment(fragment).getSftpManager().getSshConnection().getUri();
        URI uri2 = fragment.getSftpManager().getSshConnection().getUri();

        Context context = sftpFragment.getActivity();

        destinationUri = destinationUri == null ? uri2: destinationUri;

        if (!destinationUri.equals(uri2) && uri2.getPort() != 22) {
            builder.append("-P ").append(uri2.getPort()).append(" ");
        }

        if (!destinationUri.equals(uri1) && uri1.getPort() != 22) {
            builder.append("-P ").append(uri1.getPort()).append(" ");
        }

        // One -r is added if any item reports being a symlink.
        for (FileModel model : items) {
            if (model.isSymlink()) {
                builder.append("-r ");
                break;
            }
        }

        // For a source host other than destinationUri, all source paths go into one double-quoted
        // string after user@host:, so the single quotes inside are passed on to the source host
        // instead of being removed by the shell that runs scp.
        if (!destinationUri.equals(uri2)) {
            builder.append(uri2.getUserInfo()).append("@").append(uri2.getHost()).append(":\"");
        }

        for (FileModel model : items) {
            String source = quoteForShell(fragment.getCurrentPath() + "/" + model.getName());
            if (!destinationUri.equals(uri2)) {
                // Inside double quotes the shell still treats backslash, double quote, $ and
                // backtick specially, so those are escaped as well.
                source = escapeForDoubleQuotes(source);
            }
            builder.append(source).append(" ");
        }

        if (!destinationUri.equals(uri2)) {
            builder.append("\" ");
        }

        // The target gets a user@host: prefix unless the other pane's host is destinationUri.
        if (!destinationUri.equals(uri1)) {
            builder.append(uri1.getUserInfo()).append("@").append(uri1.getHost()).append(":").append(quoteForShell(path));
        } else {
            builder.append(quoteForShell(path));
        }

        return builder.toString();
    }

    /**
     * Wraps the value in single quotes; each embedded quote becomes '\'' (close, escaped quote,
     * reopen), so it's becomes 'it'\''s'.
     */
    private static String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Backslashes are doubled first so the backslashes added for the other characters are not
     * doubled again.
     */
    private static String escapeForDoubleQuotes(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("$", "\\$").replace("`", "\\`");
    }


    /**
     * Asks the pane's manager to list its current directory again.
     */
    public void refreshRemoteList(SftpFileSystemFragment fragment) {
        fragment.getSftpManager().ls();
    }

    public void refreshOtherList(SftpFileSystemFragment fragment) {
        getOtherFragment(fragment).getSftpManager().ls();
    }

    /**
     * A file in a local pane opens directly in an external app; a remote one gets a dialog to view
     * a downloaded copy or edit it in a terminal. A pane without a connection counts as remote.
     */
    public void editFile(SftpFileSystemFragment fragment, final FileModel dirEntry) {
        boolean isLocalFile = fragment.getSftpManager().getSshConnection() != null &&
                fragment.getSftpManager().getSshConnection().getHostType() == HostType.local;

        if (isLocalFile) {
            String filePath = fragment.getCurrentPath() + File.separator + dirEntry.getName();
            openLocalFile(sftpFragment, filePath);
        } else {
            showRemoteFileActionDialog(fragment, dirEntry, fragment.getCurrentPath() + File.separator + dirEntry.getName());
        }
    }

    /**
     * Prefills the last path segment with the cursor at its end; the split parts are handed on so
     * renameFile replaces only that segment.
     */
    public void showRenameDialog(SftpFileSystemFragment fragment, final String path) {
        Context context = fragment.getActivity();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.edit_text_dialog, null);

        final EditText text = (EditText)layout.findViewById(R.id.editTextDialog);

        final String[] parts = path.split(File.separator);
        String filename = "";

        if (parts.length != 0) {
            filename = parts[parts.length - 1];
        }

        text.setText(filename);
        text.setSelection(filename.length());

        dialogHelper.createActionDialog(fragment, R.string.sftp_rename_dialog_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                renameFile(dialog, text, parts, fragment, path);
            }
        }, text, layout);
    }

    /**
     * Shows the permissions dialog for the entry.
     */
    public void showFileMenu(SftpFileSystemFragment fragment, FileModel dirEntry) {
        dialogHelper.showPermissionsDialog(fragment, dirEntry);
    }

    public boolean isUploadPending() {
        return uploadPending;
    }

    /**
     * Empties the temp folder but keeps the folder itself; does nothing when it does not exist.
     */
    public void clearTempDirectory() {
        File f = new File(tempDirPath);
        if (f.isDirectory())
            for (File c : f.listFiles())
                deleteRecursively(c);
    }

    /**
     * An empty entry becomes "Untitled", others are trimmed. Rejoining "/home/a.txt", split as "",
     * "home" and "a.txt", with the new name "b.txt" gives "/home/b.txt". The empty first part
     * restores the leading slash and the last separator is cut off.
     */
    private void renameFile(DialogInterface dialog, EditText text, String[] parts, SftpFileSystemFragment fragment, String path) {
        String filename = !TextUtils.isEmpty(text.getText().toString()) ? text.getText().toString().trim() : "Untitled";
        parts[parts.length - 1] = filename;

        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part).append(File.separator);
        }
        builder.setLength(builder.length() - File.separator.length());

        fragment.getSftpManager().rename(path, builder.toString());
        dialog.dismiss();

        // Only non-local panes show their loading indicator after the rename is requested.
        if (fragment.getSftpManager().getSshConnection().getHostType() != HostType.local &&
            fragment.getLoadingFragment() != null) {
            fragment.getLoadingFragment().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Opens a file in an external app, chosen by MIME type, for a result with request code 7,
     * which onActivityResult matches. A null path means the current temp file. The type comes from
     * the text after the last dot, lowercased. An unknown extension falls back to text/plain, as
     * does a name with no dot, whose whole name is looked up instead.
     */
    private void openLocalFile(Fragment fragment, String path) {
        if (path == null) {
            path = tempFilePath;
        }
        File file = new File(path);

        MimeTypeMap map = MimeTypeMap.getSingleton();
        String[] parts = file.getName().split("\\.");
        String ext = parts[parts.length - 1].toLowerCase(Locale.US);

        String type = map.getMimeTypeFromExtension(ext);
        if (type == null) {
            type = "text/plain";
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileProvider.getUriForFile(fragment.getActivity(), "com.server.auditor.ssh.client.fileprovider", file);
            } catch (IllegalArgumentException e) {
                Toast.makeText(fragment.getContext(), R.string.sftp_toast_wrong_file, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            uri = Uri.fromFile(file);
        }

        intent.setDataAndType(uri, type);
        // Write permission is granted too, so the viewer can save edits into the temp file before
        // it is uploaded.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            fragment.startActivityForResult(intent, 7);
        } catch (ActivityNotFoundException ex) {
            // No app can open the file, so the edit cycle ends here and onActivityResult will not
            // offer an upload.
            editingTempFile = false;
            Toast.makeText(fragment.getActivity(), R.string.sftp_toast_wrong_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The third argument is the full remote path, passed on as the editor target. Positive
     * downloads a copy into the temp folder for viewing; negative asks for a terminal editor.
     */
    private void showRemoteFileActionDialog(final SftpFileSystemFragment fragment,
                                           final FileModel dirEntry, final String command) {
        dialogHelper.createActionDialog(fragment, R.string.sftp_remote_file_action_title,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            // Set before the transfer so getTargetPath returns the temp folder and
                            // the progress listener opens the file when it ends; reset if the
                            // folder cannot be created.
                            editingTempFile = true;
                            File tempDirectory = new File(tempDirPath);
                            if (tempDirectory.exists() || tempDirectory.mkdir()) {
                                tempFolderPath = tempDirectory.getAbsolutePath();
                                tempFilePath = String.format("%s/%s", tempDirectory.getAbsolutePath(),
                                        dirEntry.getName());
                                // Remembered so onActivityResult can upload the edited copy back
                                // through this pane.
                                transferFragment = fragment;
                                transferSingleFile(fragment, dirEntry);
                            } else {
                                editingTempFile = false;
                                Toast.makeText(fragment.getActivity(), R.string.sftp_toast_tem_folder_creation_error, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE: {
                            askEditorAndOpen(fragment, command);
                            break;
                        }
                    }
                }
            }, null, null);
    }

    /**
     * Shows the editor chooser; the choice is handled by a SftpDialogActionListener holding this
     * controller, the pane and the path.
     */
    public void askEditorAndOpen(final SftpFileSystemFragment fragment, final String command) {
        View dialogLayout = View.inflate(fragment.getContext(), R.layout.dialog_select_editor_layout, null);

        final EditText customEditorEditText = (EditText) dialogLayout.findViewById(R.id.edit_text_custom_editor);


        dialogHelper.createActionDialog(fragment, R.string.sftp_remote_file_select_editor_title,
                                        new SftpDialogActionListener(this, fragment, command, dialogLayout),
                                        customEditorEditText, dialogLayout);
    }

    /**
     * Opens a terminal session running the editor, then the command, then "; exit", so the shell
     * closes when the editor quits. For example, "nano " and /etc/hosts give "nano /etc/hosts;
     * exit". The pane's position in the fragment list, 0 if absent, is passed to
     * openSessionWithCommand.
     */
    public void runWithEditor(final SftpFileSystemFragment fragment, final String command, String editor) {
        int index = 0;

        for (Fragment currentFrag : fragments) {
            if (fragment.equals(currentFrag)) {
                index = fragments.indexOf(currentFrag);
                break;
            }
        }

        Context activity = fragment.getActivity();
        saveLastEditor(activity, editor);

        String command2 = editor +
                command + "; exit";
        SftpFragment sftpFragment = (SftpFragment) this.sftpFragment;
        sftpFragment.openSessionWithCommand(command2, index);

        // With tabs visible, the pane's loading indicator is shown as the session is requested.
        if (sftpFragment.isTabsVisible()) {
            fragment.getLoadingFragment().show(fragment.getChildFragmentManager());
        }
    }

    /**
     * Builds the editor command from the chooser layout. The checked radio button's position
     * indexes editorCommands, except the last button, which takes the typed custom editor.
     * Position 1 with path /etc/hosts gives "vim '/etc/hosts'; exit". The chosen editor is
     * recorded by saveLastEditor before the session opens.
     */
    private void runEditorCommand(final SftpFileSystemFragment fragment, final String path, final View dialogLayout) {
        final RadioGroup editorsRadioGroup = (RadioGroup) dialogLayout.findViewById(R.id.editors_radio_group);
        final EditText customEditorEditText = (EditText) dialogLayout.findViewById(R.id.edit_text_custom_editor);

        int index = 0;

        for (Fragment currentFrag : fragments) {
            if (fragment.equals(currentFrag)) {
                index = fragments.indexOf(currentFrag);
                break;
            }
        }

        StringBuilder commandBuilder = new StringBuilder();
        int id = editorsRadioGroup.getCheckedRadioButtonId();
        int position = editorsRadioGroup.indexOfChild(editorsRadioGroup.findViewById(id));

        // the last radio button stands for the custom editor typed by the user
        String editorCommand = position == editorsRadioGroup.getChildCount() - 1
                ? customEditorEditText.getText().toString().trim() + " " : editorCommands[position];
        commandBuilder.append(editorCommand)
                .append(quoteForShell(path))
                .append("; exit");

        Context activity = fragment.getActivity();
        saveLastEditor(activity, editorCommand);

        String command = commandBuilder.toString();
        SftpFragment sftpFragment = (SftpFragment) this.sftpFragment;

        sftpFragment.openSessionWithCommand(command, index);

        if (sftpFragment.isTabsVisible()) {
            fragment.getLoadingFragment().show(fragment.getChildFragmentManager());
        }
    }

    void onEditorSelected(final SftpFileSystemFragment fragment, final String path, final View dialogLayout, final DialogInterface dialog, final int which) {
        runEditorCommand(fragment, path, dialogLayout);
    }

    /**
     * Deletes children first because File.delete fails on a directory that is not empty; the
     * result reports only whether f itself was removed.
     */
    private boolean deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                deleteRecursively(c);
            }
        }
        return f.delete();
    }

    /**
     * Wraps one entry in a list for transferFiles.
     */
    public void transferSingleFile(SftpFileSystemFragment fragment, FileModel dirEntry) {
        List<FileModel> files = new ArrayList<>();
        files.add(dirEntry);
        transferFiles(fragment, files);
    }

    /**
     * Entry point for every transfer. It fixes the target, builds a fresh progress layout and
     * monitor, shows the dialog, then routes by host type. A pending upload sends the temp file
     * back. Local to local and local to remote go straight to the managers, and remote to local
     * downloads. Remote to remote goes through startTransfer when either side is legacy. Otherwise
     * it is an edit download or startTransfer.
     */
    public void transferFiles(SftpFileSystemFragment fragment, List<FileModel> files) {
        String path = getTargetPath(fragment);

        View dialogLayout = LayoutInflater.from(fragment.getActivity())
                .inflate(R.layout.progress_layout, null);
        // Stored in the field the Cancel button and later transfer methods use, so it is built
        // before the dialog is shown.
        progressMonitor = createProgressMonitor(fragment, dialogLayout);

        showProgressDialog(fragment.getActivity(), dialogLayout);

        // Checked before host routing so an edited temp file goes back through its source pane
        // whatever the pane types are.
        if (uploadPending) {
            uploadFiles(fragment, files, path);
            return;
        }

        if (fragment.getSftpManager().getSshConnection() != null && fragment.getSftpManager().getSshConnection().getHostType() == HostType.local) {
            if (getOtherHostType(fragment) == HostType.local) {
                ((SftpManager) fragment.getSftpManager()).startTransferFromLocalToLocal(fragment.getCurrentPath(), path, files, progressMonitor);
            } else {
                startUploadFromLocal(fragment, files, path, progressMonitor);
            }
        } else {
            if (getOtherHostType(fragment) == HostType.local) {
                final SftpManager source = (SftpManager)fragment.getSftpManager();
                SftpManager destination = (SftpManager)fragment.getSftpManager();
                destination.startTransferFilesFromRemoteHostToLocalStorage(fragment.getCurrentPath(), files, path, source, progressMonitor);
            } else {

                if (fragment.getSftpManager().isLegacy() || getOtherFragment(fragment).getSftpManager().isLegacy()) {
                    startTransfer(fragment, files, path, progressMonitor);
                } else {
                    if (editingTempFile) {
                        SftpManager source = (SftpManager)fragment.getSftpManager();
                        SftpManager destination = (SftpManager)fragment.getSftpManager();
                        destination.startTransferFilesFromRemoteHostToLocalStorage(fragment.getCurrentPath(), files, path, source, progressMonitor);
                    } else {
                        startTransfer(fragment, files, path, progressMonitor);
                    }
                }
            }
        }
    }

    /**
     * Uploads with the monitor set by the latest transferFiles call.
     */
    public void uploadFiles(SftpFileSystemFragment fragment, List<FileModel> files, String path) {
        timber.log.Timber.d("--- Start upload file");
        startUploadFromLocal(fragment, files, path, progressMonitor);
    }

    /**
     * Copies from this pane's current path into path, with this pane's manager as source and the
     * other pane's as destination; progress goes to the monitor stored by the latest
     * transferFiles.
     */
    protected void transferBetweenRemoteHosts(SftpFileSystemFragment fragment, List<FileModel> files,
                                              String path, SftpConnectionListener progressMonitor) {
        SftpManager fromManager = (SftpManager)fragment.getSftpManager();
        SftpManager toManager = (SftpManager)getOtherFragment(fragment).getSftpManager();
        ((SftpManager) fragment.getSftpManager()).startTransferFilesBetweenRemoteHosts(fragment.getCurrentPath(), path, fromManager, toManager, files, this.progressMonitor);
    }

    /**
     * Must be called with both panes before any lookup of the other pane or of a pane's session
     * index.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    /**
     * Drops an upload that was chosen but not sent and empties the temp folder; does nothing
     * otherwise.
     */
    public void clearPendingTempFiles() {
        if (uploadPending) {
            uploadPending = false;
            clearTempDirectory();
        }
    }

    /**
     * While editing, downloads go to the temp folder instead of the other pane's directory.
     */
    private String getTargetPath(SftpFileSystemFragment fragment) {
        return editingTempFile ? tempFolderPath : getOtherFragmentPath(fragment);
    }

    private void showProgressDialog(final Context activity, View dialogLayout) {
        // A previous dialog is replaced so the shown layout is the one the listener updates. It
        // cannot be dismissed with Back; only Cancel or an explicit dismiss closes it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            clearProgressDialog();
        }
        if (progressDialog == null) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.sftp_transfer_title);
            builder.setView(dialogLayout);
            builder.setCancelable(false);

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Stops the monitor so the manager cancels and later progress callbacks report
                    // stop, ends any edit or upload cycle, and then dialog.cancel triggers the
                    // cancel listener below.
                    if (progressMonitor != null) {
                        progressMonitor.onStart();
                    }
                    uploadPending = false;
                    editingTempFile = false;
                    dialog.cancel();
                }
            });

            // Reached through dialog.cancel from the Cancel button; drops the shared dialog and
            // cancels transferring in every pane.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    clearProgressDialog();
                    for (Fragment fragment : fragments) {
                        SftpFileSystemFragment manager = (SftpFileSystemFragment) fragment;
                        ((SftpManager) manager.getSftpManager()).cancelTransferring();
                    }
                }
            });
            progressDialog = builder.create();
        }


        progressDialog.show();
    }

    /**
     * Forgets the dialog without dismissing it; the callers here dismiss it first.
     */
    public void clearProgressDialog() {
        progressDialog = null;
    }

    /**
     * Remote-to-remote step. A pending upload is reset and only the temp folder is ensured.
     * Outside editing, the size is calculated first so SftpFileActionsDialog can offer scp for
     * large sets. While editing, the file is downloaded to local storage.
     */
    private void startTransfer(final SftpFileSystemFragment fragment, final List<FileModel> files, final String path, final SftpConnectionListener progressMonitor) {
        if (uploadPending) {
            uploadPending = false;
            ensureTempDirectory(fragment, files, path, progressMonitor);
            return;
        }

        if (!editingTempFile) {
            calculateSizeAndTransfer(fragment, files, path, progressMonitor);
        } else {
            uploadPending = false;
            SftpManager source = (SftpManager)fragment.getSftpManager();
            source.startTransferFilesFromRemoteHostToLocalStorage(fragment.getCurrentPath(), files, path, source, progressMonitor);
        }
    }

    // Runs the command in a session of the chosen host, or opens a new terminal session with it as startup snippet
    void startTerminalWithSnippet(SftpFileSystemFragment fragment, String command) {
        // The command is followed by " && exit" so the session closes only when the command
        // succeeds; the trailing newline submits it.
        SnippetItem snippet = new SnippetItem(null, command + " && exit\n", -1L, true);
        Connection connection = dialogHelper.getConnection();
        connection.getOrCreateSshPropertiesIfNotExist().setStartupSnippet(snippet);
        // From the navigation drawer activity a new session is always started with the snippet.
        if (fragment.getActivity() instanceof SshNavigationDrawerActivity) {
            TerminalConnectionManager.startTerminalSession(fragment.getActivity(), connection);
            return;
        }
        // Otherwise the command is first handed through putPath to a pane whose host matches
        // getUri2, and a new session starts only when putPath returns false. A matching other pane
        // gets a session on its own connection with the same snippet.
        if (fragment.getSftpManager().getSshConnection().getUri().equals(dialogHelper.getUri2())) {
            if (!fragment.getSftpManager().putPath(command)) {
                if (getOtherFragment(fragment).getSftpManager().getSshConnection().getUri().equals(dialogHelper.getUri2())
                        && getOtherFragment(fragment).getSftpManager().putPath(command)) {
                    return;
                }
                TerminalConnectionManager.startTerminalSession(fragment.getActivity(), connection);
            }
        } else if (getOtherFragment(fragment).getSftpManager().getSshConnection().getUri().equals(dialogHelper.getUri2())) {
            if (!getOtherFragment(fragment).getSftpManager().putPath(command)) {
                Connection otherConnection = getOtherFragment(fragment).getSftpManager().getSshConnection();
                otherConnection.getOrCreateSshPropertiesIfNotExist().setStartupSnippet(snippet);
                TerminalConnectionManager.startTerminalSession(fragment.getActivity(), otherConnection);
            }
        } else {
            TerminalConnectionManager.startTerminalSession(fragment.getActivity(), connection);
        }
    }

    /**
     * Registers a new SftpFileActionsDialog as the size callback; it holds this transfer's
     * arguments so the transfer can continue once the size is known.
     */
    private void calculateSizeAndTransfer(
            SftpFileSystemFragment fragment, final List<FileModel> files, final String path, final SftpConnectionListener progressMonitor) {
        fragment.getSftpManager().calculateSizeChoosen(fragment.getCurrentPath(), files,
                                                       new SftpFileActionsDialog(this, fragment, files, path, progressMonitor));
    }

    /**
     * Creates the temp folder when it does not exist yet.
     */
    private void ensureTempDirectory(
            SftpFileSystemFragment fragment, List<FileModel> files, String path, SftpConnectionListener progressMonitor)
    {
        File tempDirectory = new File(tempDirPath);
        if (!tempDirectory.exists()) {
            tempDirectory.mkdir();
        }
    }

    /**
     * Current directory of the first pane other than the given one; throws NullPointerException
     * when the list holds no other pane.
     */
    private String getOtherFragmentPath(SftpFileSystemFragment fragment) {
        for (Fragment item: fragments) {
            if (!fragment.equals(item)) {
                final SftpFileSystemFragment otherFragment = (SftpFileSystemFragment)item;
                return otherFragment.getCurrentPath();
            }
        }
        throw new NullPointerException();
    }

    /**
     * Returns the first pane not equal to the given one; with no other pane in the list it throws
     * NullPointerException.
     */
    final SftpFileSystemFragment getOtherFragment(SftpFileSystemFragment fragment) {
        for (Fragment item: fragments) {
            if (!fragment.equals(item)) {
                final SftpFileSystemFragment otherFragment = (SftpFileSystemFragment)item;
                return otherFragment;
            }
        }
        throw new NullPointerException();
    }

    /**
     * With a pending upload, sends from the temp folder to the directory this pane currently
     * shows, through this pane's manager. Otherwise this local pane's current directory is copied
     * to path through the other pane's manager.
     */
    private void startUploadFromLocal(
            SftpFileSystemFragment fragment, List<FileModel> files, String path, SftpConnectionListener progressMonitor)
    {
        if (uploadPending) {
            String currentPath = fragment.getCurrentPath();
            SftpManager source = (SftpManager)fragment.getSftpManager();
            SftpManager destination = (SftpManager)fragment.getSftpManager();
            destination.startTransferFilesFromLocalStorageToRemoteHost(
                    tempDirPath, currentPath, source, files, progressMonitor);
        } else {
            String currentPath = fragment.getCurrentPath();
            SftpManager source = (SftpManager)getOtherFragment(fragment).getSftpManager();
            SftpManager destination = (SftpManager)getOtherFragment(fragment).getSftpManager();
            destination.startTransferFilesFromLocalStorageToRemoteHost(
                    currentPath, path, source, files, progressMonitor);
        }

    }
}
