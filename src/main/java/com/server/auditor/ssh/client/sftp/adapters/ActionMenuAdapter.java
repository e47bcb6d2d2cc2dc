/*
 * Shows in the host picker which host or bucket a file pane is on, plus its path, and builds a
 * popup of pane actions each time the header button is tapped. The full current path is kept for
 * the new-folder action. When the popup opens, it reads the single selection from the files
 * adapter and checks whether a terminal session exists; it reads the selection again on click.
 * Actions go to the callbacks, and the hidden-files choice is stored in the default shared
 * preferences before it is passed on.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.SftpActionCallbacks;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.terminal.transport.stub.types.FileSortType;

import java.util.List;

/**
 * The header of a file pane: the host picker shows where the pane is ("host:path"), and the
 * header button opens the pane's actions (new folder, hidden files, and for one selected file:
 * copy path, edit in terminal, edit with an editor).
 */
public class ActionMenuAdapter {

    /**
     * Read with a default of true, so hidden files count as shown until the user toggles them.
     */
    private static final String KEY_SHOW_HIDDEN = "show_hidden_settings";
    /**
     * Menu.FIRST is 1, so the items get ids 1 to 5.
     */
    private static final int ITEM_NEW_FOLDER = Menu.FIRST;
    private static final int ITEM_HIDDEN_FILES = Menu.FIRST + 1;
    private static final int ITEM_COPY_PATH = Menu.FIRST + 2;
    private static final int ITEM_EDIT_IN_TERMINAL = Menu.FIRST + 3;
    private static final int ITEM_EDIT_WITH_EDITOR = Menu.FIRST + 4;

    private final FragmentActivity activity;
    private final HostPicker hostPicker;
    private final SftpActionCallbacks callbacks;
    private final View headerButton;
    private AbstractSftpManager sftpManager;
    private SftpFilesAdapter filesAdapter;
    private PopupMenu popupMenu;
    /**
     * The full path, never null; the "~" form from setPaths is only shown, not stored.
     */
    private String path = "";

    public ActionMenuAdapter(FragmentActivity activity, ViewGroup root, HostPicker hostPicker,
                             SftpActionCallbacks callbacks, AbstractSftpManager sftpManager) {
        this.activity = activity;
        this.hostPicker = hostPicker;
        this.callbacks = callbacks;
        this.sftpManager = sftpManager;
        headerButton = root.findViewById(R.id.buttonActionMenuHeader);
        // Without this view in the layout no menu can be opened.
        if (headerButton != null) {
            headerButton.setOnClickListener(view -> showMenu());
        }
    }

    public void setFilesAdapter(SftpFilesAdapter filesAdapter) {
        this.filesAdapter = filesAdapter;
    }

    public void setSftpManager(AbstractSftpManager sftpManager) {
        this.sftpManager = sftpManager;
        // Redraws the header for the new manager with the full stored path, so any "~" form set by
        // setPaths is replaced.
        updatePath(path);
    }

    public void hide() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    public void setPath(String path) {
        updatePath(path);
    }

    /**
     * Shows the current path with the home directory written as "~".
     */
    public void setPaths(String currentPath, String homePath) {
        String shown = currentPath == null ? "" : currentPath;
        // Example: home "/home/u" and current "/home/u/logs" show as "~/logs"; the current path
        // "/home/u" itself shows as "~".
        if (!TextUtils.isEmpty(homePath) && shown.startsWith(homePath)) {
            shown = "~" + shown.substring(homePath.length());
        }
        this.path = currentPath == null ? "" : currentPath;
        showLocation(shown);
    }

    public void updatePath(String path) {
        this.path = path == null ? "" : path;
        showLocation(this.path);
    }

    private void showLocation(String shownPath) {
        // Nothing is shown until both the picker and a manager are present; calls made before that
        // only set the path.
        if (hostPicker == null || sftpManager == null) {
            return;
        }
        String title;
        if (sftpManager.isS3Manager()) {
            title = sftpManager.getBucketName();
        } else {
            Connection connection = sftpManager.getSshConnection();
            // The alias wins over the host when set; with no connection the title is empty.
            title = connection == null ? "" : (TextUtils.isEmpty(connection.getAlias()) ? connection.getHost() : connection.getAlias());
        }
        // An empty title shows the bare path and an empty path shows the title; otherwise alias
        // "web" and path "/var" give "web:/var".
        if (TextUtils.isEmpty(title)) {
            hostPicker.setHostText(shownPath);
        } else if (TextUtils.isEmpty(shownPath)) {
            hostPicker.setHostText(title);
        } else {
            hostPicker.setHostText(title + ":" + shownPath);
        }
    }

    private boolean isShowingHidden() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY_SHOW_HIDDEN, true);
    }

    private FileModel getSingleSelectedFile() {
        if (filesAdapter == null) {
            return null;
        }
        List<Integer> positions = filesAdapter.getSelectedPositions();
        // Null unless exactly one file is selected, so the per-file items appear only for a single
        // selection.
        return positions.size() == 1 ? filesAdapter.getItem(positions.get(0)) : null;
    }

    private void showMenu() {
        // Dismisses an open popup first, so at most one is held.
        hide();
        popupMenu = new PopupMenu(activity, headerButton);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, ITEM_NEW_FOLDER, Menu.NONE, R.string.sftp_new_folder_dialog_tile);
        menu.add(Menu.NONE, ITEM_HIDDEN_FILES, Menu.NONE, R.string.sftp_show_hidden_files)
                .setCheckable(true).setChecked(isShowingHidden());
        FileModel selected = getSingleSelectedFile();
        if (selected != null) {
            menu.add(Menu.NONE, ITEM_COPY_PATH, Menu.NONE, R.string.sftp_copy_path);
            // Edit in terminal needs the manager's terminal session; edit with an editor is
            // offered only for non-directories.
            if (sftpManager != null && sftpManager.getTerminalSession() != null) {
                menu.add(Menu.NONE, ITEM_EDIT_IN_TERMINAL, Menu.NONE, R.string.edit_in_terminal);
            }
            if (!selected.isDirectory()) {
                menu.add(Menu.NONE, ITEM_EDIT_WITH_EDITOR, Menu.NONE, R.string.sftp_remote_file_select_editor_title);
            }
        }
        popupMenu.setOnMenuItemClickListener(this::onMenuItemClick);
        // Clears the field however the popup closes.
        popupMenu.setOnDismissListener(dismissed -> popupMenu = null);
        popupMenu.show();
    }

    private boolean onMenuItemClick(MenuItem item) {
        // The selection is read again at click time, so if no single file is selected by then, the
        // per-file items do nothing.
        FileModel selected = getSingleSelectedFile();
        switch (item.getItemId()) {
            case ITEM_NEW_FOLDER:
                callbacks.showCreateFolderDialog(path);
                return true;
            case ITEM_HIDDEN_FILES:
                // Flips the stored flag: with nothing stored, the default true becomes false and
                // Abc_hide is sent.
                boolean showHidden = !isShowingHidden();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean(KEY_SHOW_HIDDEN, showHidden).apply();
                callbacks.onHiddenModeChanged(showHidden ? FileSortType.Abc_show : FileSortType.Abc_hide);
                return true;
            case ITEM_COPY_PATH:
                if (selected != null) {
                    callbacks.onCopyPath(selected);
                }
                return true;
            case ITEM_EDIT_IN_TERMINAL:
                if (selected != null) {
                    callbacks.onEditInTerminal(selected.getName());
                }
                return true;
            case ITEM_EDIT_WITH_EDITOR:
                if (selected != null) {
                    callbacks.onEditWithEditor(selected.getName());
                }
                return true;
            default:
                return false;
        }
    }
}
