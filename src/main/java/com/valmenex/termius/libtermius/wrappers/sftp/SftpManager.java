/*
 * Wraps a FileSystemSession as a file-browser manager. Navigation, listing, renaming, permission
 * changes and deletes go to the session together with the stored action listener, while this class
 * keeps a path history and the current path. A transfer starts when a start method records the
 * destination path, the peer managers, the entry list and the progress listener; sizes are then
 * gathered either on the local disk or through the session. Local sizing leads straight into
 * prepareListForUpload, which fills the queue and picks a transfer type. transferNextFileFromList
 * then sends one queued entry per call and, once the queue is empty, closes the run on the
 * progress listener.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import logging.core.Logger;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.OnSftpCalcSizeListener;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SftpManager extends AbstractSftpManager {

    /**
     * Progress listener for the current run; only the start methods set it, so
     * prepareListForUpload, preparePutList and the transfer steps need one of them to have run
     * first.
     */
    private SftpConnectionListener mSftpProgressMonitor;
    public FileSystemSession mFileSystemSession;
    private TerminalSession mTerminalSession;
    /**
     * Queue for the current run; it is the very list passed to a start method, so transferEntries
     * clearing and refilling it, and each head removal, change the caller's list too.
     */
    private List<FileModel> mListFileSystemEntry;
    private String mDestinationPath = "";
    /**
     * Source directory of the queued entries, set by transferEntries and joined with each entry
     * name for the progress report and the transfer call.
     */
    private String mAbsSourcePath = "";
    private long mId;
    //need for transferring between remote hosts
    private SftpManager mSourceSftpManager, mDestinationSftpManager;
    /**
     * True until the first entry of a run is sent, so transferNextFileFromList reports no endFile
     * before any file has started.
     */
    private boolean mIsFirstFileTransferring = true;
    protected OnLibTermiusSftpSessionActionListener mOnLibTermiusSftpSessionActionListener;
    protected Connection mConnection;

    //types of transferring files
    public static final int
            FROM_LOCAL_TO_REMOTE = 0,
            FROM_REMOTE_TO_REMOTE = 1,
            FROM_REMOTE_TO_LOCAL = 2,
            FROM_LOCAL_TO_LOCAL = 3,
            FROM_S3_TO_LOCAL = 4,
            FROM_S3_TO_REMOTE = 5,
            FROM_S3_TO_S3 = 6,
            FROM_LOCAL_TO_S3 = 7,
            FROM_REMOTE_TO_S3 = 8;

    public SftpManager(FileSystemSession fileSystemSession, long id, Connection connection, TerminalSession terminalSession) {
        this(fileSystemSession, id, connection);

        mTerminalSession = terminalSession;
    }

    /**
     * A null session is rejected with a NullPointerException; the connection is stored unchecked,
     * and the terminal stays null, so putPath without an explicit terminal returns false.
     */
    public SftpManager(FileSystemSession fileSystemSession, long id, Connection connection) {
        if (fileSystemSession == null) {
            throw new NullPointerException("Sftp Session cannot be null");
        }

        mFileSystemSession = fileSystemSession;
        mId = id;
        mConnection = connection;
    }

    /**
     * Adds up file lengths under path on the local disk, descending into each subdirectory: a
     * folder with files of 10 and 20 bytes and a subfolder holding one 5-byte file gives 35.
     * listFiles yields null when path is not a readable directory, so such a path counts as 0.
     */
    private long getLocalDirectorySize(String path) {
        File file = new File(path);
        long length = 0;

        File[] files = file.listFiles();
        if (files != null) {
            for (File innerFile : files) {
                if (innerFile.isDirectory()) {
                    length += getLocalDirectorySize(innerFile.getAbsolutePath());
                } else {
                    length += innerFile.length();
                }
            }
        } else {
            return 0;
        }

        return length;
    }

    public void addHistory(String path) {
        // drop the forward part of the history when navigating from a middle position
        if (mIdxHistory != mHistroryPaths.size() - 1) {
            // The loop runs size - 1 - mIdxHistory times, each time dropping the last entry: with
            // [a, b, c] at index 0, b and c go, and a following cd to d leaves [a, d] at index 1.
            int size = mHistroryPaths.size();
            int index = mIdxHistory;
            while (++index < size) {
                mHistroryPaths.remove(mHistroryPaths.size() - 1);
            }
        }

        // The index advances only when the path is appended; a path that repeats the last entry
        // leaves it on that entry.
        if (mHistroryPaths.size() == 0 || !mHistroryPaths.get(mHistroryPaths.size() - 1).equals(path)) {
            mIdxHistory++;
            mHistroryPaths.add(path);
        }
    }

    /**
     * Sums the sizes the entries already report, without descending into directories, and answers
     * the listener at once; the listener is also kept in mOnSftpCalcSizeListener.
     */
    @Override
    public void calculateSizeChoosen(String path, List<FileModel> fileEntries, OnSftpCalcSizeListener listener) {
        mOnSftpCalcSizeListener = listener;

        long length = 0;
        for (FileModel entry : fileEntries) {
            length += entry.getSize();
        }

        listener.onSizeCalculated(length);
    }

    public void cancelTransferring() {
        Logger.debug("--- Cancel of transferring");
        mFileSystemSession.cancelTransferring();
    }

    @Override
    public void cd(String path) {
        Logger.debug("--- cd path: %s", path);
        mFileSystemSession.changePath(path, mOnLibTermiusSftpSessionActionListener);

        // Records the path after handing the change to the session; cdBackward and cdForward skip
        // this step by going through cdWithoutHistory.
        addHistory(path);
    }

    @Override
    public void cdBackward() {
        Logger.debug("--- cdBackward()");
        mIdxHistory--;

        // Clamps an index past the end of the list. Going back from index 0 still reaches get(-1)
        // and throws.
        if (mIdxHistory >= mHistroryPaths.size()) {
            mIdxHistory = mHistroryPaths.size() - 1;
        }
        // Only the index moves here, so the stored entries stay available for cdForward.
        cdWithoutHistory(mHistroryPaths.get(mIdxHistory));
    }

    @Override
    public void cdForward() {
        Logger.debug("--- cdForward()");
        ++mIdxHistory;
        cdWithoutHistory(mHistroryPaths.get(mIdxHistory));
    }

    @Override
    protected void cdWithoutHistory(String path) {
        Logger.debug("--- cdWithoutHistory: %s", path);
        mFileSystemSession.changePath(path, mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void changeMode(String path, int permissions) {
        mFileSystemSession.changeMode(path, permissions, mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public boolean isS3Manager() {
        return false;
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    /**
     * The callback is never called here; only the log line runs, and getStorageClass behaves the
     * same way.
     */
    @Override
    public void changeStorageClass(String key, StorageClass storageClass, StorageClassCallback callback) {
        Logger.debug("--- Method only for S3Manager");
        // implementation for S3Manager
    }

    /**
     * Closes the current file and the whole run on the progress listener, drops the source manager
     * and rearms the first-file flag so the next run starts without a leading endFile.
     */
    public void endOfTransferring() {
        Logger.debug("--- End of transferring");
        mSftpProgressMonitor.endFile();
        mSftpProgressMonitor.onEnd();

        mSourceSftpManager = null;
        mIsFirstFileTransferring = true;
    }

    @Override
    public void getChannelPath() {
        // Caches the session's path; getRealCurrentPath and ls use this cached value rather than
        // asking the session again.
        mCurrentPath = mFileSystemSession.getCurrentPath();
    }

    public FileSystemSession getFileSystemSession() {
        return mFileSystemSession;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void getRealCurrentPath() {
        // Reports whatever mCurrentPath holds, so the value is only as fresh as its last
        // assignment, such as getChannelPath.
        mOnLibTermiusSftpSessionActionListener.onGetPathRequestFinished(mCurrentPath);
    }

    public void getSizeOfFilesOnRemoteHost(boolean transferFilesBetweenRemoteHosts, String path, List<FileModel> fileEntries) {
        // The flag marks a remote-to-remote run; the size result comes back through the action
        // listener, not as a return value.
        mFileSystemSession.getGetSizeFileModels(transferFilesBetweenRemoteHosts, path, fileEntries, mOnLibTermiusSftpSessionActionListener);
    }

    /**
     * Directories are measured on the local disk under currentPath/name, files take the model's
     * size: a 4-byte file plus a folder totalling 35 bytes gives 39, passed on as the run's total.
     */
    public void getSizeOfLocalFiles(String currentPath, List<FileModel> fileModels) {
        long full_size = 0;

        for (FileModel fileModel : fileModels) {
            if (fileModel.isDirectory()) {
                full_size += getLocalDirectorySize(String.format("%s/%s", currentPath, fileModel.getName()));
            } else {
                full_size += fileModel.getSize();
            }
        }

        prepareListForUpload(currentPath, full_size);
    }

    @Override
    public Connection getSshConnection() {
        return mConnection;
    }

    @Override
    public void getStorageClass(String key, StorageClassCallback cb) {
        Logger.debug("--- Method only for S3Manager");
        // implementation for S3Manager
    }

    @Override
    public TerminalSession getTerminalSession() {
        return mTerminalSession;
    }

    public void initHistory(String path) {
        if (mHistroryPaths.size() == 0) {
            mHistroryPaths.add(path);
        }
    }

    @Override
    public void ls() {
        // Does nothing until ls(FileSortType) has stored a sort type, then repeats the listing
        // with it.
        if (mSortType != null) {
            Logger.debug("--- ls()");
            ls(mSortType);
        }
    }

    @Override
    public void ls(FileSortType fileSortType) {
        mSortType = fileSortType;
        Logger.debug("--- ls() type: %s", fileSortType);
        // Each listing starts from a new empty list and uses mCurrentPath, not a path argument.
        mFileSystemSession.listPath(fileSortType, new ArrayList<FileModel>(), mCurrentPath, mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void mkDir(String name) {
        mFileSystemSession.makeDirectory(name, mOnLibTermiusSftpSessionActionListener);
    }

    /**
     * The total reaches the progress listener before the session expands the entry list. The type
     * follows the destination manager: an S3 manager gives FROM_LOCAL_TO_S3, any other manager
     * FROM_LOCAL_TO_REMOTE, and none FROM_LOCAL_TO_LOCAL.
     */
    public void prepareListForUpload(String currentPath, long fullLengh) {
        mSftpProgressMonitor.onSizeChanged(fullLengh);

        List<FileModel> preparedListOfFiles = mFileSystemSession.prepareListOfLocalFiles(currentPath, mListFileSystemEntry);

        for (FileModel fileModel : preparedListOfFiles) {
            Logger.debug("---  File for upload: %s", fileModel.getName());
        }

        if (mDestinationSftpManager != null) {
            if (mDestinationSftpManager.isS3Manager()) {
                transferEntries(FROM_LOCAL_TO_S3, currentPath, preparedListOfFiles);
            } else {
                transferEntries(FROM_LOCAL_TO_REMOTE, currentPath, preparedListOfFiles);
            }

        } else {
            transferEntries(FROM_LOCAL_TO_LOCAL, currentPath, preparedListOfFiles);
        }

    }

    public void preparePutList(boolean fromLocalToRemoteTransfer, String currentPath, long fullSize) {
        mSftpProgressMonitor.onSizeChanged(fullSize);
        // The first flag is false here, where rm(List) passes true for deletion.
        mFileSystemSession.prepareListForDeleteAndGet(false, fromLocalToRemoteTransfer, currentPath, mListFileSystemEntry, mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public boolean putPath(String path) {
        return putPath(path, null);
    }

    /**
     * An explicit terminal takes precedence over the stored one; true means the path text was
     * written, false that neither terminal exists.
     */
    @Override
    public boolean putPath(String path, TerminalSession terminal) {
        if (terminal != null) {
            terminal.writeText(path);
            return true;
        } else if (mTerminalSession != null) {
            mTerminalSession.writeText(path);
            return true;
        }
        return false;
    }

    public void removePreparedEntries(List<FileModel> preparedList) {
        // Reverses the caller's list in place, so entries are removed in the opposite of the
        // prepared order, each addressed as mCurrentPath/name.
        Collections.reverse(preparedList);

        for (FileModel preparedModel : preparedList) {
            mFileSystemSession.remove(mCurrentPath + "/" + preparedModel.getName(), preparedModel.isDirectory(), mOnLibTermiusSftpSessionActionListener);
        }
    }

    @Override
    public void rename(String src, String dest) {
        mFileSystemSession.rename(src, dest, mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void requestHomePath() {
        mFileSystemSession.requestHomePath(mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void rm(FileModel model) {
        Logger.debug("--- rm entry: %s", model.getName());
        // Only the entry name is passed, unlike removePreparedEntries, which prefixes
        // mCurrentPath.
        mFileSystemSession.remove(model.getName(), model.isDirectory(), mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void rm(List<FileModel> list) {
        Logger.debug("--- rm entries count: %s", list.size());
        mFileSystemSession.prepareListForDeleteAndGet(true, false, mCurrentPath, list, mOnLibTermiusSftpSessionActionListener);
    }

    /**
     * Every session call in this class passes this listener, so it must be set before navigation
     * or transfers begin.
     */
    public void setLibTermiusSftpActionListener(OnLibTermiusSftpSessionActionListener listener) {
        mOnLibTermiusSftpSessionActionListener = listener;
    }

    /**
     * Each start method records the run state before sizing, because the later steps read these
     * fields instead of taking arguments.
     */
    public void startTransferFilesBetweenRemoteHosts(String sourcePath, String destPath, SftpManager sourceSessionManager,
                                                     SftpManager destinationSessionManager, List<FileModel> fileModelList,
                                                     SftpConnectionListener listener) {
        mDestinationPath = destPath;
        mSourceSftpManager = sourceSessionManager;
        mDestinationSftpManager = destinationSessionManager;
        mListFileSystemEntry = fileModelList;
        mSftpProgressMonitor = listener;

        getSizeOfFilesOnRemoteHost(true, sourcePath, fileModelList);
    }

    public void startTransferFilesFromLocalStorageToRemoteHost(String localPath, String destPath, SftpManager destinationSessionManager,
                                                               List<FileModel> fileModelList, SftpConnectionListener listener) {
        mDestinationPath = destPath;
        // A null source manager marks the source as local storage, and a null destination, as in
        // startTransferFromLocalToLocal, later selects FROM_LOCAL_TO_LOCAL.
        mSourceSftpManager = null;
        mDestinationSftpManager = destinationSessionManager;
        mListFileSystemEntry = fileModelList;
        mSftpProgressMonitor = listener;

        getSizeOfLocalFiles(localPath, mListFileSystemEntry);
    }

    public void startTransferFilesFromRemoteHostToLocalStorage(String currentPath, List<FileModel> fileEntries, String destPath,
                                                               SftpManager sourceSftpManager, SftpConnectionListener listener) {
        mSourceSftpManager = sourceSftpManager;
        mDestinationSftpManager = null;
        mDestinationPath = destPath;
        mListFileSystemEntry = fileEntries;
        mSftpProgressMonitor = listener;

        getSizeOfFilesOnRemoteHost(false, currentPath, fileEntries);
    }

    public void startTransferFromLocalToLocal(String currentPath, String destPath, List<FileModel> fileEntries, SftpConnectionListener listener) {
        mSourceSftpManager = null;
        mDestinationSftpManager = null;
        mDestinationPath = destPath;
        mListFileSystemEntry = fileEntries;
        mSftpProgressMonitor = listener;

        getSizeOfLocalFiles(currentPath, mListFileSystemEntry);
    }

    public void transferEntries(int type, String currentPath, List<FileModel> preparedListOfEntries) {
        // Records the source directory and moves the prepared entries into the queue before
        // sending the first one; the first-file flag is left as it is.
        mAbsSourcePath = currentPath;

        mListFileSystemEntry.clear();
        mListFileSystemEntry.addAll(preparedListOfEntries);

        transferNextFileFromList(type);
    }

    /**
     * Sends one entry per call. With queue [a, b], the first call clears the first-file flag and
     * sends a; the second reports endFile for a and sends b as the last entry; the third finds the
     * queue empty, reports endFile and onEnd, and rearms the flag.
     */
    public void transferNextFileFromList(int type) {
        if (!mListFileSystemEntry.isEmpty()) {
            if (mIsFirstFileTransferring) {
                mIsFirstFileTransferring = false;
            } else {
                mSftpProgressMonitor.endFile();
            }

            FileModel model = mListFileSystemEntry.get(0);
            mListFileSystemEntry.remove(0);

            // The target is normally destination/name; for an S3 destination manager the
            // destination path is used unchanged.
            String transferredFilePath = String.format("%s/%s", mDestinationPath, model.getName());

            if (mDestinationSftpManager != null) {
                if (mDestinationSftpManager.isS3Manager()) {
                    transferredFilePath = mDestinationPath;
                }
            }

            mSftpProgressMonitor.onItem(1, mAbsSourcePath + File.separator + model.getName(), transferredFilePath, model.getSize());
            // Checked after the head is removed, so it is true exactly when this entry was the
            // last one queued.
            boolean isFileLastInList = mListFileSystemEntry.isEmpty();

            mFileSystemSession.transferFile(type, mAbsSourcePath, model.getName(), transferredFilePath, isFileLastInList, model.isDirectory(),
                    mSourceSftpManager, mDestinationSftpManager, mSftpProgressMonitor, mOnLibTermiusSftpSessionActionListener);
        } else {
            mSftpProgressMonitor.endFile();
            mSftpProgressMonitor.onEnd();
            mIsFirstFileTransferring = true;
        }
    }
}
