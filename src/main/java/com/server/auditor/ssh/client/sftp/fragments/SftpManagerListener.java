/*
 * Receives one fragment's manager callbacks and turns them into UI updates and follow-up requests.
 * Callbacks for cd, path, home path, listing, mkdir, rename, chmod and removal are re-posted to
 * the UI thread. Transfer callbacks run on the calling thread and drive the SftpManager's transfer
 * steps. Navigation runs as a loop: a path reply changes into fragment.selectedPath or starts a
 * listing, a successful cd asks for the path again, and a failed listing steps back in history or
 * up to the parent.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import logging.core.Logger;

import java.io.File;
import java.util.List;
import java.util.Objects;

class SftpManagerListener implements OnLibTermiusSftpSessionActionListener {

    final SftpFileSystemFragment fragment;
    final AbstractSftpManager manager;

    SftpManagerListener(final SftpFileSystemFragment fragment, final AbstractSftpManager manager) {
        this.fragment = fragment;
        this.manager = manager;
    }

    @Override
    public void onCdRequestFinished(boolean success) {
        fragment.getActivity().runOnUiThread(() -> onCdFinished(success));
    }

    @Override
    public void onChangeModeRequestFinished(String result) {
        fragment.getActivity().runOnUiThread(() -> onChangeModeFinished(result));
    }

    @Override
    public void onError(int error) {
        // Requires the parent fragment to be an SftpFragment, which is handed the fragment and its
        // current connection.
        SftpFragment sftpFragment = (SftpFragment) fragment.getParentFragment();
        sftpFragment.updateConnection(fragment, fragment.sftpManager.getSshConnection());
    }

    @Override
    public void onFileTransferred(int reason, boolean result) {
        // On success the progress dialog is closed and temp files cleared, but only while the
        // dialog is showing. Reason 0 or 7 refreshes the remote list; other reasons refresh the
        // other list. On failure the manager moves on to the next file with the same reason.
        if (result) {
            if (fragment.sftpDialogs.getProgressDialog() != null && fragment.sftpDialogs.getProgressDialog().isShowing()) {
                ((SftpManager) manager).endOfTransferring();
                if (fragment.sftpDialogs.getProgressDialog() != null)
                    fragment.sftpDialogs.getProgressDialog().dismiss();
                fragment.sftpDialogs.clearProgressDialog();
                fragment.sftpDialogs.clearPendingTempFiles();
            }

            if ((reason == 0) || (reason == 7)) fragment.sftpDialogs.refreshRemoteList(fragment);
            else fragment.sftpDialogs.refreshOtherList(fragment);
        } else ((SftpManager) manager).transferNextFileFromList(reason);
    }

    @Override
    public void onFilesListPrepared(boolean flag, boolean transferDirection, String path, List<FileModel> paths) {
        // flag selects removal of the prepared entries. Otherwise transferDirection picks the mode
        // value for transferEntries: 1 when true, 2 when false.
        if (flag) {
            for (FileModel e : paths) {
                Logger.debug("--- entry for removing: %s", e.getName());
            }
            ((SftpManager) manager).removePreparedEntries(paths);
        } else if (transferDirection) {
            ((SftpManager) manager).transferEntries(1, path, paths);
        } else {
            ((SftpManager) manager).transferEntries(2, path, paths);
        }
    }

    @Override
    public void onGetHomePathRequestFinished(String path) {
        Objects.requireNonNull(fragment.getActivity()).runOnUiThread(() -> onHomePathFinished(path));
    }

    @Override
    public void onGetPathRequestFinished(String path) {
        fragment.getActivity().runOnUiThread(() -> onGetPathFinished(path));
    }

    @Override
    public void onGetRequestFinished(String remoteDirPath, String result, View.OnClickListener retryClickListener) {
        // A non-empty result is an error text, shown with a retry action. On success a pending
        // upload resends sendList, otherwise sendList is emptied, and the other list is refreshed.
        if (!TextUtils.isEmpty(result)) {
            fragment.dialogHelper.showTransferErrorDialog(fragment.getActivity(), retryClickListener, result, remoteDirPath, SftpDialogs.TransferAction.transfer);
        } else {
            if ((fragment.sftpDialogs.getProgressDialog() != null) && (fragment.sftpDialogs.getProgressDialog().isShowing())) {
                fragment.sftpDialogs.getProgressDialog().dismiss();
                fragment.sftpDialogs.clearProgressDialog();
            }

            if (fragment.sftpDialogs.isUploadPending()) {
                fragment.sftpDialogs.transferFiles(fragment, fragment.sendList);
            } else fragment.sendList.clear();

            fragment.sftpDialogs.refreshOtherList(fragment);
        }
    }

    @Override
    public void onLsRequestFinished(List<FileModel> entries, String result) {
        fragment.getActivity().runOnUiThread(() -> onLsFinished(result, entries));
    }

    @Override
    public void onMkDirRequestFinished(String result) {
        fragment.getActivity().runOnUiThread(() -> onMkDirFinished(result));
    }

    @Override
    public void onPutRequestFinished(String result, String remoteDirectory, View.OnClickListener retryClickListener) {
        if (!TextUtils.isEmpty(result)) {
            fragment.dialogHelper.showTransferErrorDialog(fragment.getActivity(), retryClickListener, result, remoteDirectory, SftpDialogs.TransferAction.transfer);
        } else {
            // After a successful put the progress dialog is closed whether or not it is showing.
            // The temp directory is then emptied and the remote list refreshed.
            if (fragment.sftpDialogs.getProgressDialog() != null) {
                fragment.sftpDialogs.getProgressDialog().dismiss();
                fragment.sftpDialogs.clearProgressDialog();
            }
            fragment.sendList.clear();

            fragment.sftpDialogs.clearTempDirectory();

            fragment.sftpDialogs.refreshRemoteList(fragment);
        }
    }

    @Override
    public void onRenameRequestFinished(String result) {
        fragment.getActivity().runOnUiThread(() -> onRenameFinished(result));
    }

    @Override
    public void onRequestSizeExecuted(boolean isItemsToRemove, String remoteDir, long totalFileSize) {
        Logger.debug("--- Total size of items: %s bytes.", totalFileSize);
        ((SftpManager) manager).preparePutList(isItemsToRemove, remoteDir, totalFileSize);
    }

    @Override
    public void onRmDirRequestFinished(String path, String result, View.OnClickListener retryClickListener) {
        fragment.getActivity().runOnUiThread(() -> showConfirmation(result, retryClickListener, path));
    }

    @Override
    public void onRmRequestFinished(String result, String path) {
        fragment.getActivity().runOnUiThread(() -> onRmFinished(result));
    }

    /**
     * An empty result means success and re-lists, and the listing reply closes the loader. A
     * non-empty result is toasted, and the loader is closed here with the menu header restored.
     */
    private void showToastOrRefresh(String result) {
        if (!TextUtils.isEmpty(result)) {
            Toast.makeText(fragment.getActivity(), result, Toast.LENGTH_LONG).show();
            if (fragment.loadingFragment.isVisible() && fragment.isAdded()) {
                Logger.debug("-----<<< mBlockerLoadingFragment.dismiss in the checkResultAndRefres");
                fragment.loadingFragment.dismiss(fragment.getChildFragmentManager());
                fragment.actionMenuHeader.setVisibility(View.VISIBLE);
            }
        } else fragment.sftpManager.ls(fragment.hiddenFilesMode);
    }

    private void onChangeModeFinished(String result) {
        showToastOrRefresh(result);
    }

    /**
     * After a successful cd the path is fetched again; with selectedPath now null, that reply
     * starts the listing.
     */
    private void onCdFinished(boolean result) {
        Logger.debug("--- onCDRequestFinished");
        if (result) fragment.sftpManager.getRealCurrentPath();
    }

    private void onRenameFinished(String result) {
        showToastOrRefresh(result);
    }

    private void onMkDirFinished(String result) {
        showToastOrRefresh(result);
    }

    private void onRmFinished(String result) {
        showToastOrRefresh(result);
    }

    /**
     * Failed directory removals get a retry dialog; success re-lists like the other operations.
     */
    private void showConfirmation(String result, View.OnClickListener retryClickListener, String path) {
        if (!TextUtils.isEmpty(result)) {
            fragment.dialogHelper.showTransferErrorDialog(fragment.getActivity(), retryClickListener, result, path, SftpDialogs.TransferAction.remove);
        } else showToastOrRefresh(result);
    }

    /**
     * Requires an SftpManager because of the cast. History starts at the home path before the
     * channel path and real current path are requested.
     */
    private void onHomePathFinished(String path) {
        fragment.homePath = path;
        ((SftpManager) fragment.sftpManager).initHistory(fragment.homePath);
        fragment.sftpManager.getChannelPath();
        fragment.sftpManager.getRealCurrentPath();
    }

    private void onLsFinished(String error, List entries) {
        Logger.debug("--- onLsRequestFinished");
        if (!fragment.isAdded()) {
            Logger.debug("--- onLsRequestFinished return");
            return;
        }

        // Only "LS error: 3" gets the permission toast. Any failed listing clears selectedPath,
        // then steps back in history. With no history it sets ".", so the next path reply moves to
        // the parent.
        if (!TextUtils.isEmpty(error)) {
            if (error.equals("LS error: 3")) {
                Toast.makeText(fragment.getActivity(), "Permission denied", Toast.LENGTH_LONG).show();
            }
            fragment.selectedPath = null;
            if (fragment.sftpManager.hasBackwardHistory()) fragment.sftpManager.cdBackward();
            else {
                fragment.selectedPath = "..";
                fragment.sftpManager.getRealCurrentPath();
            }
        } else {
            // The entries replace the list, the loader and refresh spinner stop, and the action
            // menu gets the current and home paths.
            fragment.setEntries(entries);
            if (fragment.loadingFragment.isVisible()) {
                Logger.debug("-----<<< mBlockerLoadingFragment.dismiss in the onLsRequestFinished");
                fragment.loadingFragment.dismiss(fragment.getChildFragmentManager());
                fragment.actionMenuHeader.setVisibility(View.VISIBLE);
            }
            if (fragment.swipeRefreshLayout != null) fragment.swipeRefreshLayout.setRefreshing(false);
            fragment.actionMenuAdapter.setPaths(fragment.currentPath, fragment.homePath);
        }
    }

    private void onGetPathFinished(String result) {
        Logger.debug("--- onGetPathRequestFinished");
        if (!fragment.isAdded()) {
            Logger.debug("--- onGetPathRequestFinished return");
            return;
        }
        // A null result keeps the previous currentPath.
        if (result != null) {
            fragment.currentPath = result;
            fragment.sftpManager.setCurrentPath(result);
            fragment.actionMenuAdapter.setPath(result);
        }

        // selectedPath is cleared before cd so the reply after the cd lists instead of changing
        // directory again. For example, "/home/u" with "docs" changes into "/home/u/docs".
        if (fragment.selectedPath != null) {
            Logger.debug("--- mSftpManager.cd(path.concat(File.separator).concat(mSelectedPath));");
            String selected = fragment.selectedPath;
            fragment.selectedPath = null;
            fragment.sftpManager.cd(fragment.currentPath.concat(File.separator).concat(selected));
        } else {
            // With no pending selection, shows the loader and lists in the fragment's hidden-files
            // mode.
            fragment.loadingFragment.show(fragment.getChildFragmentManager());
            fragment.sftpManager.ls(fragment.hiddenFilesMode);
            Logger.debug("----- mBlockerLoadingFragment.show in the onGetPathRequestFinished");
        }
    }

}
