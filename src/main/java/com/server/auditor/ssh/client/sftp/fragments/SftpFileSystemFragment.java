/*
 * Shows one side of the SFTP browser: a RecyclerView of FileModel entries fed by an
 * AbstractSftpManager, plus a host picker, pull-to-refresh, a contextual action mode and a
 * floating action menu. Navigation is asynchronous. A tapped directory's name is stored in
 * selectedPath and the manager is asked for the real current path. SftpManagerListener then
 * changes into the directory, fetches the path again, lists it and calls setEntries.
 * SftpActionListener, SftpManagerListener and the storage-class helpers read and write this
 * fragment's package-private fields directly.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.FloatingActionFragment;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.fragments.hostpicker.HostAliasFormatter;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.SftpActionCallbacks;
import com.server.auditor.ssh.client.sftp.SftpSessionActionListener;
import com.server.auditor.ssh.client.sftp.SftpTransferController;
import com.server.auditor.ssh.client.sftp.adapters.ActionMenuAdapter;
import com.server.auditor.ssh.client.sftp.adapters.SftpFilesAdapter;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.aws.s3.S3SftpManager;
import com.server.auditor.ssh.client.sftp.dialogs.LoadingFragment;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.ssh.terminal.history.HistoryItemDecoration;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import logging.core.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SftpFileSystemFragment extends FloatingActionFragment implements ItemActionListener, ActionMode.Callback {

    /**
     * Entry to change into when the next path reply arrives. A null value makes that reply start a
     * listing instead, and ".." moves to the parent.
     */
    String selectedPath;
    String homePath;
    /**
     * Starts empty and is replaced by each non-null path reply, so paths built before the first
     * reply begin with a bare separator.
     */
    String currentPath = "";
    AbstractSftpManager sftpManager;
    SftpTransferController sftpDialogs;
    SftpFilesAdapter adapter;
    ActionMode actionMode;
    ActionMenuAdapter actionMenuAdapter;
    MultiSwipeRefreshLayout swipeRefreshLayout;
    ImageView actionMenuHeader;
    /**
     * setEntries clears and refills this same instance, which is the one handed to the adapter's
     * constructor.
     */
    private List<FileModel> entries = new ArrayList<>();
    /**
     * Used until onCreateView replaces it from the show_hidden_settings preference.
     */
    FileSortType hiddenFilesMode  = FileSortType.Abc_show;
    private HostPicker hostPicker;
    private RecyclerView recyclerView;
    private HostListFragment.OnHostChosenListener hostPickerListener;
    private boolean inActionMode;
    /**
     * Set just before a long press starts the action mode, so the toggle in that same call cannot
     * finish the new mode when zero items end up selected. It is cleared once the mode is
     * invalidated or on the next tap.
     */
    private boolean actionModeStarting;
    private boolean isInTerminal;
    private boolean editorResultReceived = false;

    /**
     * Blocking loader for listing, delete and mkdir. SftpManagerListener closes it when a listing
     * or an error result comes back.
     */
    final LoadingFragment loadingFragment = new LoadingFragment();

    /**
     * Files picked by the last send action. SftpManagerListener resends them while an upload is
     * still pending after a get finishes, and clears them otherwise.
     */
    final List<FileModel> sendList = new ArrayList<>();

    /**
     * Separate loader for connection progress, configured by showConnectingProgress.
     */
    private final LoadingFragment progressFragment = new LoadingFragment();

    final SftpDialogs dialogHelper = new SftpDialogs();

    /**
     * Escapes spaces only: "/home/u/my file" becomes "/home/u/my\ file". Other characters pass
     * through unchanged.
     */
    String escapeSpaces(String path) {
        return path.replace(" ", "\\ ");
    }

    // Stretches the action mode bar to the toolbar's width through the support library's private field.
    private void alignContextView(ActionMode mode) throws Exception {
        // Any failure here, such as a mode of another class or a missing field, propagates to
        // onCreateActionMode, which prints it and carries on.
        StandaloneActionMode smode = (StandaloneActionMode) mode;
        Field field = StandaloneActionMode.class.getDeclaredField("mContextView");
        field.setAccessible(true);
        View view = (View) field.get(smode);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        Toolbar bar = getActivity().findViewById(R.id.toolbar);

        // getWidth returns 0 when the toolbar has not been laid out yet, and that 0 is then used
        // as the width.
        params.width =  bar.getWidth();
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        view.setLayoutParams(params);
    }

    private void initRecyclerView(View view) {
        adapter =  new SftpFilesAdapter(getActivity(), entries, this);
        recyclerView =  view.findViewById(R.id.sftp_recyclerView);

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new HistoryItemDecoration(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Negative hides the soft keyboard before dismissing. Positive sends the edited text as typed
     * to putPath, so any escaping must already be in the text. Other button values do nothing.
     */
    private void onEditTextDialogButton(EditText editText, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
                break;

            case DialogInterface.BUTTON_POSITIVE:
                putPath(editText.getText().toString());
                dialog.cancel();
        }
    }

    /**
     * Shows the blocking loader, maps the selected positions to FileModels and removes them all in
     * one rm call. The outcome returns through onRmRequestFinished, which re-lists or reports the
     * error. Nothing happens once the fragment is detached.
     */
    private void onDeleteConfirmed(List selected, DialogInterface dialog, int which) {
        if (!isAdded())
            return;
        Logger.debug("----- mBlockerLoadingFragment.show in the R.id.delete");
        loadingFragment.show(getChildFragmentManager());

        List<FileModel> fileModels = new ArrayList<>();

        for (int position : ((List<Integer>) selected)) {
            FileModel e = adapter.getItem(position);
            fileModels.add(e);
        }

        sftpManager.rm(fileModels);
    }

    /**
     * Only an entry named ".." at position 0 counts, so a ".." row elsewhere stays selectable.
     */
    private boolean isParentItem(int position) {
        return position == 0 && adapter.getItem(position).getName().equals("..");
    }

    /**
     * Reads the names stored under lastEditor and lastButOne in a private preferences file. Each
     * defaults to an empty string, which onPrepareActionMode treats as no editor.
     */
    private String[] getLastEditors(Context context) {
        final SharedPreferences sharedFileSystemApp = context.getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE);
        return new String[]{
                sharedFileSystemApp.getString("lastEditor", ""),
                sharedFileSystemApp.getString("lastButOne", "")};
    }

    private void initSwipeRefresh(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutSftp);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Only the file list counts as swipeable. Each pull re-lists the current directory in the
        // current hidden-files mode.
        swipeRefreshLayout.setSwipeableChildren(R.id.sftp_recyclerView);
        swipeRefreshLayout.setOnRefreshListener(() -> reloadListing());
    }

    /**
     * A rejected path is only logged, and the user sees nothing.
     */
    void putPath(String path) {
        if (!sftpManager.putPath(path)) Logger.error("Can't put string path");
    }

    private void reloadListing() {
        // Skipped while no manager is attached.
        if (sftpManager != null && hiddenFilesMode != null) {
            sftpManager.ls(hiddenFilesMode);
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public void onItemClick(int position, OnCheckListener onCheckListener) {
        // In action mode a tap toggles selection, and the ".." row is only redrawn. Deselecting
        // the last item ends the mode; otherwise the menu is rebuilt for the new count.
        if (inActionMode) {
            actionModeStarting = false;
            if (!isParentItem(position)) {
                adapter.toggleSelection(position);
                onCheckListener.onCheck(adapter.isSelected(position), 300);
                if (adapter.getSelectedCount() == 0) actionMode.finish();
                else actionMode.invalidate();
            } else adapter.notifyItemChanged(position);
        } else {
            // Plain taps turn off the selection animation; long presses set it back to 300.
            adapter.setAnimationDuration(0);

            // A directory or symlink starts the navigation chain through selectedPath and
            // getRealCurrentPath. Any other file goes to the transfer controller's editFile. In
            // both cases the menu is hidden and the selection cleared.
            FileModel e = adapter.getItem(position);
            if (e.isDirectory() || e.isSymlink()) {
                selectedPath = e.getName();
                sftpManager.getRealCurrentPath();
            } else sftpDialogs.editFile(this, e);

            actionMenuAdapter.hide();
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    private void startHostPicker(View view) {
        // Request code 9583 is matched in onActivityResult, which forwards the chosen host or
        // bucket to hostPickerListener.
        Intent intent = new Intent(getActivity(), SftpHostPickerActivity.class);
        intent.putExtra("is_in_terminal", isInTerminal);
        startActivityForResult(intent, 9583);
    }

    /**
     * Opens an editable dialog pre-filled with the path; its buttons are handled by
     * onEditTextDialogButton.
     */
    void showScriptDialog(String path) {
        LinearLayout dialogTextLayout = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        final EditText editText = dialogTextLayout.findViewById(R.id.editTextDialog);
        editText.setText(path);

        dialogHelper.createActionDialog(
                this,
                R.string.script, (dialog12, which) -> onEditTextDialogButton(editText, dialog12, which), editText,
                dialogTextLayout);
    }

    public void setSftpDialogs(SftpTransferController sftpDialogs) {
        this.sftpDialogs = sftpDialogs;
    }

    /**
     * Re-lists at once when a manager is attached, so callers need not request a listing
     * themselves.
     */
    public void setHiddenFilesMode(FileSortType hiddenFilesMode) {
        this.hiddenFilesMode = hiddenFilesMode;
        if(sftpManager != null) {
            sftpManager.ls(getHiddenFilesMode());
        }
    }

    public void setSftpManager(AbstractSftpManager sftpManager) {
        this.sftpManager = sftpManager;
        // Legacy managers get an empty session listener. Any other manager must be an SftpManager,
        // because it is cast in order to attach SftpManagerListener.
        if (sftpManager.isLegacy()) {
            this.sftpManager.setSftpActionListener(new SftpSessionActionListener() {});
        } else {
            ((SftpManager) this.sftpManager).setLibTermiusSftpActionListener(new SftpManagerListener(this, sftpManager));
        }

        // The action menu is built only once. While no view exists this returns before the home
        // path is requested, so no listing starts.
        if (actionMenuAdapter == null) {
            if (getView() == null) {
                return;
            }

            actionMenuHeader = getView().findViewById(R.id.buttonActionMenuHeader);
            actionMenuAdapter = new ActionMenuAdapter(
                    getActivity(),
                    ((ViewGroup) actionMenuHeader.getParent().getParent()),
                    hostPicker,
                    createSftpActionListener(),
                    sftpManager
            );

            actionMenuAdapter.setFilesAdapter(adapter);
        } else {
            actionMenuAdapter.setSftpManager(sftpManager);
        }

        // Starts the chain of home path, current path, then listing, handled in
        // SftpManagerListener. The connecting progress is hidden right away, not when the listing
        // arrives.
        sftpManager.requestHomePath();
        hideConnectingProgress();
    }

    public void setHostPickerListener(HostListFragment.OnHostChosenListener listener) {
        this.hostPickerListener = listener;
    }

    public void setInTerminal(boolean isInTerminal) {
        this.isInTerminal = isInTerminal;
    }

    /**
     * A null collection leaves the list empty. With a view present, the list scrolls to the top,
     * and an action mode left with no selected items is closed.
     */
    public void setEntries(Collection<FileModel> e) {
        entries.clear();
        if (e != null) {
            entries.addAll(e);
        }
        if (adapter != null) {
            adapter.updateData();
            recyclerView.scrollToPosition(0);
            adapter.setAnimationEnabled(true);
            adapter.notifyDataSetChanged();
            if (adapter.getSelectedCount() == 0 && inActionMode) {
                resetSelection();
            }
        }
    }

    public void showConnectingProgress(URI uri, long id, LoadingFragment.CancelListener listener, boolean isCancelable) {
        hideConnectingProgress();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Cancelable", isCancelable);
        if (uri != null) {
            bundle.putString("Uri", uri.getAuthority());
        }
        bundle.putLong("ConnectionId", id);

        progressFragment.setArguments(bundle);
        if (actionMenuAdapter != null) {
            actionMenuAdapter.setPath("");
        }
        if (!isAdded()) {
            return;
        }

        progressFragment.show(getChildFragmentManager());
        progressFragment.setCancelListener(listener);
    }

    public AbstractSftpManager getSftpManager() {
        synchronized (this){
            return sftpManager;
        }
    }

    @Override
    public boolean onItemLongClick(int position, OnCheckListener onCheckListener) {
        // Starts the action mode if needed, then toggles the item. When nothing is left selected
        // the mode ends, except during the call that started it; otherwise its menu is rebuilt.
        // Returns false for the ".." row.
        if (!isParentItem(position)) {
            adapter.setAnimationDuration(300);
            if (!inActionMode) {
                actionModeStarting = true;
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            }
            adapter.toggleSelection(position);
            onCheckListener.onCheck(adapter.isSelected(position), 300);
            if (adapter.getSelectedCount() == 0 && !actionModeStarting)
                actionMode.finish();
            else {
                actionMode.invalidate();
                actionModeStarting = false;
            }
            actionMenuAdapter.hide();
            return true;
        } else return false;
    }

    public LoadingFragment getLoadingFragment() {
        return loadingFragment;
    }

    @Override
    public boolean onItemSelected(int position, OnCheckListener onCheckListener) {
        // Selection from other sources follows exactly the long-press path.
        return onItemLongClick(position, onCheckListener);
    }

    /**
     * Does nothing when detached or when the dialog is not visible.
     */
    public void hideConnectingProgress() {
        if (isAdded() && progressFragment.isVisible()) {
            progressFragment.dismiss(getChildFragmentManager());
        }
    }

    /**
     * Ends the action mode, clears any remaining selection and hides the action menu. Each step is
     * skipped when its object is null.
     */
    public void resetSelection() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (adapter != null && adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
        }
        if (actionMenuAdapter != null) {
            actionMenuAdapter.hide();
        }
    }

    public FileSortType getHiddenFilesMode() {
        return hiddenFilesMode;
    }

    public ActionMenuAdapter getActionMenuAdapter() {
        return actionMenuAdapter;
    }

    /**
     * hideHostList() runs as part of this test, so calling this can close the host list.
     * Up-navigation is tried only when that call returns false, and a successful step up makes
     * this return false.
     */
    public boolean canNavigateUp() {
        return hostPicker != null && !hostPicker.hideHostList() && !goUpOnPhone();
    }

    /**
     * Same test as canNavigateUp, but the step up uses goUpOnTablet, which does not check the
     * device type.
     */
    public boolean canNavigateUpOnPhone() {
        return hostPicker != null && !hostPicker.hideHostList() && !goUpOnTablet();
    }

    public void hideHostPicker() {
        if (hostPicker != null) hostPicker.hideHostList();
    }

    /**
     * Acts only on non-tablet layouts with a non-empty list whose first entry is a ".." directory
     * or symlink. It then navigates to the parent through selectedPath and getRealCurrentPath,
     * clears the selection and returns true.
     */
    protected boolean goUpOnPhone() {
        if (!(getResources().getBoolean(R.bool.isTablet)) && (adapter != null) && (entries.size() > 0)) {
            FileModel fileModel = entries.get(0);
            if (fileModel != null && fileModel.getName().equals("..") && (fileModel.isDirectory() || fileModel.isSymlink())) {
                selectedPath = fileModel.getName();
                sftpManager.getRealCurrentPath();

                actionMenuAdapter.hide();
                resetSelection();
                adapter.notifyDataSetChanged();
                return true;
            }
        }

        return false;
    }

    protected boolean goUpOnTablet() {
        if (!(adapter == null || entries.size() <= 0)) {
            FileModel fileModel = entries.get(0);
            if (fileModel != null && fileModel.getName().equals("..") && (fileModel.isDirectory() || fileModel.isSymlink())) {
                selectedPath = fileModel.getName();
                sftpManager.getRealCurrentPath();

                actionMenuAdapter.hide();
                resetSelection();
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The first selected position supplies the item for single-file actions. With nothing
        // selected no action runs and the mode is simply finished.
        List<Integer>     selectedPositions = adapter.getSelectedPositions();
        List<FileModel>   fileModels;
        FileModel         fileToShowPerm;
        FileModel         file;
        String            path;
        String            filePath;
        String            editor;
        String[]          lastEditors;

        if(selectedPositions.size() > 0) {
            file = adapter.getItem(selectedPositions.get(0));
            lastEditors = getLastEditors(getActivity());

            switch (item.getItemId()) {
                case R.id.delete:
                    int messageResId = R.string.sftp_delete_dialog_message;
                    dialogHelper.createActionDialog(
                            this,
                            messageResId, (dialog, which) -> onDeleteConfirmed(selectedPositions, dialog, which), null,
                            null);
                    break;

                case R.id.rename:
                    String filenameToRename = file.getName();
                    sftpDialogs.showRenameDialog(this, filenameToRename);
                    break;

                case R.id.copy_path:
                    final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the full path without escaping: "/home/u" and "my file" give
                    // "/home/u/my file". The edit and put actions escape spaces instead.
                    ClipData clipData = ClipData.newPlainText("Copied Text", currentPath + File.separator + file.getName());
                    clipboard.setPrimaryClip(clipData);
                    Toast.makeText(getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();
                    break;

                case R.id.permission:
                    // With several items selected this returns without finishing the mode.
                    if (selectedPositions.size() != 1) return true;

                    fileToShowPerm = file;
                    if (fileToShowPerm != null) {
                        sftpDialogs.showFileMenu(this, fileToShowPerm);
                    }
                    break;

                case R.id.edit_in_terminal:
                    filePath = file.getName();
                    path = escapeSpaces(currentPath.concat(File.separator).concat(filePath));
                    sftpDialogs.askEditorAndOpen(this, path);
                    break;

                case R.id.edit_with_1st_editor:
                    filePath = file.getName();
                    path = escapeSpaces(currentPath.concat(File.separator).concat(filePath));
                    // Editor names come from getLastEditors, and onPrepareActionMode hides these
                    // items when a name is empty.
                    editor = lastEditors[0];
                    sftpDialogs.runWithEditor(this, path, editor);
                    break;

                case R.id.edit_with_2nd_editor:
                    filePath = file.getName();
                    path = escapeSpaces(currentPath.concat(File.separator).concat(filePath));
                    editor = lastEditors[1];
                    sftpDialogs.runWithEditor(this, path, editor);
                    break;

                case R.id.script_path:
                    filePath = file.getName();
                    path = escapeSpaces(currentPath.concat(File.separator).concat(filePath));
                    showScriptDialog(path);
                    break;

                case R.id.put_path:
                    filePath = file.getName();
                    path = currentPath.concat(File.separator).concat(filePath);
                    putPath(escapeSpaces(path));
                    break;

                case R.id.send:
                    fileModels = new ArrayList<>();

                    for (int position : selectedPositions) {
                        FileModel model = adapter.getItem(position);
                        fileModels.add(model);
                    }

                    // Kept in sendList so SftpManagerListener can resend the same files while an
                    // upload is pending.
                    sendList.clear();
                    sendList.addAll(fileModels);

                    Logger.debug("--- SFTP FRAGMENT INFO: %s", getSftpManager());

                    sftpDialogs.transferFiles(this, fileModels);
                    break;

                case R.id.change_storage_class:
                    if (file != null) {
                        // The answer arrives at StorageClassResultHandler, which shows the
                        // storage-class dialog or a failure toast.
                        getSftpManager().getStorageClass(file.getName(), new StorageClassResultHandler(this, file));
                    }
                    break;

                default:
                    // Unhandled items return false without finishing the mode.
                    return false;
            }
        }

        // Finishing the mode runs onDestroyActionMode, which clears the selection and restores the
        // theme.
        mode.finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 457 only sets editorResultReceived. Code 9583 is the host picker, whose result
        // carries either a host or a bucket; both are read as a Host.
        if (requestCode == 457) {
            editorResultReceived = true;
        } else if (requestCode == 9583) {
            if (data != null) {
                if (data.hasExtra("host")) {
                    hostPickerListener.onHostChosen((Host) data.getParcelableExtra("host"));
                } else if (data.hasExtra("bucket")) {
                    hostPickerListener.onHostChosen((Host) data.getParcelableExtra("bucket"));
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Marks action mode before the menu is built. The tab background must be a
        // TransitionDrawable for the 200 ms fade, which onDestroyActionMode reverses in 100 ms. A
        // failure while aligning the bar is printed and ignored, so the mode still opens.
        inActionMode = true;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.sftp_contextual_menu, menu);
        ThemeHelper.applyTheme(getActivity(), ThemeHelper.Theme.Selection);
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).startTransition(200);

        try {
            alignContextView(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.sftp_file_system_fragment, container, false);

        // The picker captures hostPickerListener here, so setHostPickerListener must be called
        // before the view is created for the picker to receive it.
        hostPicker = new HostPicker(
                getActivity(),
                getActivity().getSupportFragmentManager(),
                R.id.content_frame,
                BaseHostListFragment.FragmentKind.SFTP,
                hostPickerListener
        );

        hostPicker.attachTo((ViewGroup) view.findViewById(R.id.host_picker_root));
        hostPicker.setLabelFormatter(new HostAliasFormatter());

        view.findViewById(R.id.host_picker_root).setOnClickListener(v -> startHostPicker(v));
        initRecyclerView(view);
        initSwipeRefresh(view);
        // Only sets the mode. The first listing comes later, through setSftpManager.
        updateHiddenFilesMode();
        return view;
    }

    private void updateHiddenFilesMode() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing preference counts as showing hidden files.
        boolean showHiddenFiles = sharedPreferences.getBoolean("show_hidden_settings", true);
        if (showHiddenFiles) {
            hiddenFilesMode  = FileSortType.Abc_show;;
        } else {
            hiddenFilesMode  = FileSortType.Abc_hide;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.release();
        }
    }

    private SftpActionCallbacks createSftpActionListener() {
        return new SftpActionListener(this);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared first so later taps are handled as plain taps. The selection is cleared and
        // redrawn only if items remain selected.
        inActionMode = false;
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
        ThemeHelper.resetTheme(getActivity());
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).reverseTransition(100);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int                   size = adapter.getSelectedCount();
        // Starts true so that with zero or several items selected every edit item stays hidden;
        // only a single selection checks the real entry.
        boolean               isDirectory = true;
        List<Integer>         positions = adapter.getSelectedPositions();

        if (positions.size() == 1) {
            FileModel file = adapter.getItem(positions.get(0));
            isDirectory = file.isDirectory();
        }

        final String[]    lastEditors = getLastEditors(getActivity());
        String            editorOne = lastEditors[0];
        String            editorTwo = lastEditors[1];

        mode.setTitle(Integer.toString(size));

        boolean isLocal = false;
        // A manager without a connection is treated as remote.
        if (sftpManager.getSshConnection() != null) {
            isLocal = sftpManager.getSshConnection().getHostType() == HostType.local;
        }

        // Manager id 0 shows rename and hides permissions; any other id does the opposite. Either
        // item appears only for a single selection.
        if (sftpManager.getId() == 0) {
            menu.findItem(R.id.permission).setVisible(false);
            menu.findItem(R.id.rename).setVisible(size == 1);
        } else {
            menu.findItem(R.id.permission).setVisible(size == 1);
            menu.findItem(R.id.rename).setVisible(false);
        }

        // Storage class is offered only for S3 managers with one item selected.
        if (sftpManager instanceof S3SftpManager) {
            menu.findItem(R.id.change_storage_class).setVisible(size == 1);
        } else {
            menu.findItem(R.id.change_storage_class).setVisible(false);
        }

        MenuItem fstEditor = menu.findItem(R.id.edit_with_1st_editor);
        MenuItem sndEditor = menu.findItem(R.id.edit_with_2nd_editor);

        fstEditor.setTitle("Edit with " + editorOne);
        sndEditor.setTitle("Edit with " + editorTwo);

        menu.findItem(R.id.copy_path).setVisible(size == 1);

        // The terminal and editor actions need a single non-directory file on a non-local host.
        // The script and put-path actions need one item and a fragment marked through
        // setInTerminal.
        menu.findItem(R.id.edit_in_terminal).setVisible(!isDirectory && !isLocal);
        fstEditor.setVisible(!isDirectory && !isLocal && !TextUtils.isEmpty(editorOne));
        sndEditor.setVisible(!isDirectory && !isLocal && !TextUtils.isEmpty(editorTwo));
        menu.findItem(R.id.script_path).setVisible(size == 1 && isInTerminal);
        menu.findItem(R.id.put_path).setVisible(size == 1 && isInTerminal);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (editorResultReceived) {
            editorResultReceived = false;
        }
    }

    @Override
    public void onStop() {
        // Every stop ends the action mode and drops the selection.
        resetSelection();
        super.onStop();
    }

}
