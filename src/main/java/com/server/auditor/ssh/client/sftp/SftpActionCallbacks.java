/*
 * Implemented by the file pane; ActionMenuAdapter calls these from its popup menu items.
 */
package com.server.auditor.ssh.client.sftp;

import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.terminal.transport.stub.types.FileSortType;

/**
 * Actions of a file pane's bottom menu.
 */
public interface SftpActionCallbacks {

    void onCopyPath(FileModel file);

    void onEditInTerminal(String fileName);

    void onEditWithEditor(String fileName);

    /**
     * Receives Abc_show or Abc_hide from ActionMenuAdapter.
     */
    void onHiddenModeChanged(FileSortType hiddenFiles);

    void showCreateFolderDialog(String path);
}
