/*
 * Adapts a LibTermiusSshClient to the file-system session interface. Most operations pass a
 * request to the client with an anonymous callback, which turns the client's result or numeric
 * error code into one call on the caller's listener. The listener gets an empty message on
 * success, or text from SftpOptions.getErrorByCode on failure. Two listeners registered in the
 * constructor track the connection. The SSH listener records sshState and reports disconnects and
 * failures, and the SFTP listener reports "connected" only once that state is CONNECTED.
 * mChannelPath holds the current remote directory, and recursive listings for delete or download
 * run level by level through scanEntries and lsDirectory.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import android.text.TextUtils;
import android.view.View;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.valmenex.terminal.transport.ssh.listeners.ConnectionListener;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.terminal.transport.stub.files.FileUtils;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.termius.libtermius.sftp.DirEntry;
import com.valmenex.termius.libtermius.sftp.FileAttributes;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IGeneralCallback;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IReadLinkCallback;
import com.valmenex.termius.libtermius.sftp.IStatCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;
import com.valmenex.termius.libtermius.wrappers.options.SftpOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.LsCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.ScanFolderCallback;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;
import com.server.auditor.ssh.client.sftp.aws.s3.S3SftpManager;
import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SftpSessionTransport extends FileSystemSessionTransport {

    private LibTermiusSshClient mSftpClient;
    private IFileStreamController mFileReader;
    /**
     * Holds the latest single-file transfer started by transferFile. A new transfer replaces it,
     * so cancelTransferring can stop only the most recent one.
     */
    private SftpFileTransfer mSftpFileTransfer;
    private IFileStreamController mFileWriter;
    /**
     * Current remote directory. It stays empty until changePath or requestHomePath succeeds or
     * setChannelPath is called.
     */
    private String mChannelPath = "";
    /**
     * Starts as DISCONNECTED and changes only through mOnClientStateChanged. onReady reads it to
     * decide whether SFTP readiness counts as a connection.
     */
    private SshState sshState = SshState.DISCONNECTED;

    private enum SshState {
        CONNECTED, DISCONNECTED, FAILED
    }

    /**
     * The two listener fields are set by instance initializers, which Java runs before this
     * constructor body, so both are non-null when they are registered here even though they are
     * declared below.
     */
    public SftpSessionTransport(SshOptions sshOptions) {
        mSftpClient = new LibTermiusSshClient(sshOptions);
        mSftpClient.setSftpOptions(new SftpOptions());
        mSftpClient.setOnSftpStateChanged(mOnSftpStateChanged);
        mSftpClient.setOnClientStateChangedListener(mOnClientStateChanged);
    }

    private OnSftpStateChanged mOnSftpStateChanged = new OnSftpStateChanged() {
        @Override
        public void onFailed() {
            notifyOnFail(new Exception("Sftp connection was failed"));
        }

        @Override
        public void onReady() {
            // An SFTP-ready signal that arrives while SSH is DISCONNECTED or FAILED is ignored, so
            // callers hear "connected" only when both layers are up.
            if (sshState == SshState.CONNECTED) {
                notifyOnConnected();
            }
        }
    };

    private ConnectionListener mOnClientStateChanged = new ConnectionListener() {
        @Override
        public void onConnected() {
            // Only records the state; the connected notification waits for onReady on the SFTP
            // side.
            sshState = SshState.CONNECTED;
        }

        @Override
        public void onDisconnected() {
            sshState = SshState.DISCONNECTED;
            notifyOnDisconnected();
        }

        @Override
        public void onFailed(Exception e) {
            sshState = SshState.FAILED;
            notifyOnFail(e);
        }
    };

    @Override
    public void fetchStorageClass(String path, AbstractSftpManager.StorageClassCallback storageClassCallback) {
        //do nothing
    }

    @Override
    public void changeStorageClass(String path, StorageClass storageClass, AbstractSftpManager.StorageClassCallback storageClassCallback) {
        //do nothing
    }

    /**
     * Lists absPath/name and renames each child to "name/child", so names stay relative to absPath
     * at any depth. For example, absPath "/home/u" with entry "docs" lists "/home/u/docs", and its
     * child "a.txt" becomes "docs/a.txt". The callback fires once with all kept children, or once
     * with an error and no entries.
     */
    private void lsDirectory(final String absPath,
                             FileModel currentEntry,
                             final LsCallback callback) {
        // A new list per call, because several listings of the same level run at the same time and
        // each must report only its own children.
        final List<FileModel> foundEntriesByLs = new ArrayList<>();
        mSftpClient.listPath(absPath + "/" + currentEntry.getName(),
                new IListDirCallback() {
                    @Override
                    public void onSuccess(DirEntry[] entries) {
                        for (DirEntry dirEntry : Arrays.asList(entries)) {
                            // Skipping the self and parent links keeps scanEntries from listing
                            // the same directories again and again.
                            if (!".".equals(dirEntry.getName()) && !"..".equals(dirEntry.getName())) {
                                FileModel fileModel = FileModel.fromDirEntry(dirEntry);
                                fileModel.setName(currentEntry.getName() + File.separator + dirEntry.getName());
                                foundEntriesByLs.add(fileModel);
                            }
                        }
                        callback.lsFinishedSuccess(foundEntriesByLs);
                    }

                    @Override
                    public void onError(int code) {
                        callback.lsFinishedError();
                    }
                });
    }

    /**
     * Walks the tree breadth-first. Every entry of the current level goes into resultList. All
     * directories of that level are then listed in parallel, and once every listing has answered,
     * the method calls itself with the gathered children. As a result a directory always comes
     * before its contents in resultList. The scan ends with scanFinished when a level holds no
     * directories, including an empty first list.
     */
    private void scanEntries(final String absPath,
                             final List<FileModel> resultList,
                             List<FileModel> listEntries,
                             final ScanFolderCallback scanFolderCallback) {
        List<FileModel> foldersFounded = new ArrayList<>();
        final List<FileModel> entriesForNextStep = new ArrayList<>();
        for (FileModel fileModel : listEntries) {
            if (fileModel.isDirectory()) {
                resultList.add(fileModel);
                foldersFounded.add(fileModel);
            } else {
                resultList.add(fileModel);
            }
        }
        // The next step starts only after all replies for this level arrive. For example, with 3
        // folders where 2 listings succeed and 1 fails, the third reply brings the counter to 3,
        // and the next level holds the children of the two that succeeded.
        final int countOfFolders = foldersFounded.size();
        if (countOfFolders != 0) {
            LsCallback lsCallbackFolders = new LsCallback() {
                // The counter lives in a new LsCallback made for each level, so replies from
                // different levels never mix.
                int callbacksCounter = 0;

                @Override
                public void lsFinishedSuccess(List<FileModel> entries) {
                    entriesForNextStep.addAll(entries);
                    callbacksCounter++;
                    if (callbacksCounter == countOfFolders) {
                        scanEntries(absPath, resultList,
                                entriesForNextStep, scanFolderCallback);
                    }
                }

                @Override
                public void lsFinishedError() {
                    // A failed listing still counts as a reply, so the level can finish; that
                    // folder's contents are left out of the result.
                    callbacksCounter++;
                    if (callbacksCounter == countOfFolders) {
                        scanEntries(absPath, resultList,
                                entriesForNextStep, scanFolderCallback);
                    }
                }
            };
            for (FileModel childEntry : foldersFounded) {
                lsDirectory(absPath, childEntry, lsCallbackFolders);
            }
        } else {
            scanFolderCallback.scanFinished();
        }
    }

    /**
     * Creates the directory at path on this session. On success the creation counts as a
     * transferred entry for the given direction and last-entry flag. On failure it is reported as
     * a mkdir result, not as a transfer.
     */
    @Override
    public void transferDirectory(final int direction,
                                  final boolean isLastFileEntry,
                                  final String path,
                                  final OnLibTermiusSftpSessionActionListener onFtpActionsListener) {
        mSftpClient.makeSftpDirectory(path, new IGeneralCallback() {
            @Override
            public void onSuccess() {
                Timber.d("------ directory %s was created", path);
                onFtpActionsListener.onFileTransferred(direction, isLastFileEntry);
            }

            @Override
            public void onError(int code) {
                Timber.d("------ error during directory creation: %s", SftpOptions.getErrorByCode(code));
                onFtpActionsListener.onMkDirRequestFinished("Error: " + SftpOptions.getErrorByCode(code));
            }
        });
    }

    @Override
    public void rename(String oldName, String newName,
                       final OnLibTermiusSftpSessionActionListener onFtpActionsListener) {
        Timber.d("---> rename();");

        // When the names are equal, no request is sent and success is reported at once with an
        // empty message.
        if (!newName.equals(oldName)) {
            mSftpClient.rename(oldName, newName, new IGeneralCallback() {
                @Override
                public void onSuccess() {
                    onFtpActionsListener.onRenameRequestFinished("");
                }

                @Override
                public void onError(int code) {
                    onFtpActionsListener.onRenameRequestFinished("Rename error: " + SftpOptions.getErrorByCode(code));
                }
            });
        } else {
            onFtpActionsListener.onRenameRequestFinished("");
        }

    }

    @Override
    public void connect() {
        mSftpClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        mSftpClient.close();
    }

    /**
     * Only transfers started through transferFile are tracked; directory creation in
     * transferDirectory cannot be cancelled here.
     */
    @Override
    public void cancelTransferring() {
        Timber.d("--- CancelTransferring: %s", mSftpFileTransfer);
        if (mSftpFileTransfer != null) {
            mSftpFileTransfer.stopTransfer();
        }
    }

    @Override
    public void changeMode(final String name, int mode,
                           final OnLibTermiusSftpSessionActionListener onFtpActionsListener) {
        Timber.d("--- changeMode path: %s mode: %s", name, mode);
        mSftpClient.changeMode(name, mode, new IGeneralCallback() {
            @Override
            public void onSuccess() {
                onFtpActionsListener.onChangeModeRequestFinished("");
            }

            @Override
            public void onError(int code) {
                onFtpActionsListener.onChangeModeRequestFinished("Change mode error: " + SftpOptions.getErrorByCode(code));
            }
        });
    }

    @Override
    public void changePath(String path, final OnLibTermiusSftpSessionActionListener onFtpActionsListener) {
        Timber.d("---> changePath();");
        // The path is escaped by updatePath first. The server's resolved answer becomes the
        // current directory before the listener hears about it.
        mSftpClient.requestRealPath(updatePath(path), new IReadLinkCallback() {
            @Override
            public void onSuccess(String result) {
                // Stored before notifying, so a listener that calls getCurrentPath already sees
                // the new path.
                mChannelPath = result;
                onFtpActionsListener.onGetPathRequestFinished(mChannelPath);
            }

            @Override
            public void onError(int code) {
                Timber.d("------ error changePath: %s", SftpOptions.getErrorByCode(code));
                onFtpActionsListener.onError(code);
            }
        });
    }

    @Override
    public String getCurrentPath() {
        return mChannelPath;
    }

    @Override
    public void makeDirectory(String name, final OnLibTermiusSftpSessionActionListener onFtpActionsListener) {
        mSftpClient.makeSftpDirectory(name, new IGeneralCallback() {
            @Override
            public void onSuccess() {
                Timber.d("------ directory %s was created", name);
                onFtpActionsListener.onMkDirRequestFinished("");
            }

            @Override
            public void onError(int code) {
                Timber.d("------ error during directory creation: %s", SftpOptions.getErrorByCode(code));
                onFtpActionsListener.onMkDirRequestFinished("Error: " + SftpOptions.getErrorByCode(code));
            }
        });
    }

    /**
     * Returns null when there is no client; otherwise returns the client's reader for the given
     * path.
     */
    @Override
    public IFileStreamController getFileReader(String sourceFilePath, IReadFileCallback readFileCallback) {
        if (mSftpClient != null) {
            return mSftpClient.getSftpFileReader(sourceFilePath, readFileCallback);
        }
        return null;
    }

    @Override
    public IFileStreamController getFileWriter(String sourceFilePath, int chunkSize, IWriteFileCallback writeFileCallback) {
        if (mSftpClient != null) {
            return mSftpClient.getSftpFileWriter(sourceFilePath, chunkSize, writeFileCallback);
        }
        return null;
    }

    @Override
    public boolean isConnected() {
        return mSftpClient.isConnected();
    }

    /**
     * Recomputes the direction from the managers. For directories, codes 2 and 4 (no target
     * manager) make a local directory at sourceFilePath. Codes 0, 1, 5, 7 and 8, each chosen only
     * with a target manager, create targetFile under the target's current path through the target
     * session. Codes 3 and 6 match no case here. For files, the target path is
     * localDirectory/targetFile and an SftpFileTransfer does the work.
     */
    @Override
    public void transferFile(int direction,
                             String localDirectory,
                             String targetFile,
                             String sourceFilePath,
                             boolean isLastTransferedFile,
                             boolean isDirectory,
                             SftpManager sourceSftpManager,
                             SftpManager targetSftpManager,
                             SftpConnectionListener sftpConnectionListener,
                             final OnLibTermiusSftpSessionActionListener onFtpActionsListener) {
        int transferDirection = correctTransferringDirection(sourceSftpManager, targetSftpManager, direction);
        if (isDirectory) {
            switch (transferDirection) {
                case 2:
                case 4:
                    new File(sourceFilePath).mkdir();
                    onFtpActionsListener.onFileTransferred(transferDirection, isLastTransferedFile);
                    break;
                case 0:
                case 1:
                case 5:
                case 7:
                case 8:
                    String currentPath = targetSftpManager.getFileSystemSession().getCurrentPath();
                    String newDirPath = String.format("%s/%s", currentPath, targetFile);
                    targetSftpManager.getFileSystemSession().transferDirectory(
                            transferDirection,
                            isLastTransferedFile,
                            newDirPath,
                            onFtpActionsListener);
                    break;
            }
        } else {
            String targetFilePath = String.format("%s/%s", localDirectory, targetFile);
            AmazonS3Client s3Client = null;
            Bucket bucket = null;
            // The S3 client and bucket go to the transfer only when the target is an S3 manager;
            // otherwise both are null.
            if (targetSftpManager != null && targetSftpManager.isS3Manager()) {
                S3SftpManager s3SftpManager = (S3SftpManager) targetSftpManager;
                s3Client = s3SftpManager.getS3Client();
                bucket = s3SftpManager.getS3Bucket();
            }
            mSftpFileTransfer = new SftpFileTransfer(
                    transferDirection,
                    localDirectory,
                    targetFile,
                    sourceFilePath,
                    isLastTransferedFile,
                    sourceSftpManager,
                    targetSftpManager,
                    sftpConnectionListener,
                    onFtpActionsListener,
                    s3Client,
                    bucket);
            // Kept in mSftpFileTransfer before it starts, so cancelTransferring can reach it.
            mSftpFileTransfer.startTransfer();
        }
    }

    // Picks the direction code from which sides are present and which of them are S3 buckets.
    private int correctTransferringDirection(SftpManager sourceSftpManager, SftpManager targetSftpManager, int direction) {
        // Mapping: no managers gives 3. Only a target gives 7 if it is S3, else 0. Only a source
        // gives 4 if it is S3, else 2. With both present: S3 to S3 gives 6, S3 to non-S3 gives 5,
        // non-S3 to S3 gives 8, and neither S3 gives 1. For example, a null source with an S3
        // target gives 7. The passed-in direction is kept only if no branch sets one.
        if (sourceSftpManager == null && targetSftpManager == null) {
            direction = 3;
        } else if (sourceSftpManager == null && targetSftpManager != null) {
            if (targetSftpManager.isS3Manager()) {
                direction = 7;
            } else {
                direction = 0;
            }
        } else if (sourceSftpManager != null && targetSftpManager == null) {
            if (sourceSftpManager.isS3Manager()) {
                direction = 4;
            } else {
                direction = 2;
            }
        } else if (sourceSftpManager != null && targetSftpManager != null) {
            if (sourceSftpManager.isS3Manager() && targetSftpManager.isS3Manager()) {
                direction = 6;
            } else if (sourceSftpManager.isS3Manager() && !targetSftpManager.isS3Manager()) {
                direction = 5;
            } else if (!sourceSftpManager.isS3Manager() && targetSftpManager.isS3Manager()) {
                direction = 8;
            } else if (!sourceSftpManager.isS3Manager() && !targetSftpManager.isS3Manager()) {
                direction = 1;
            }
        }
        return direction;
    }

    @Override
    public void getGetSizeFileModels(final boolean remote, final String remoteCurrentPath, final List<FileModel> fileSystemEntries, final OnLibTermiusSftpSessionActionListener actionListener) {
        Timber.d("---> getGetSizeModels() path: %s fileSystemEntriesCount: %s", remoteCurrentPath, fileSystemEntries.size());
        // One-element arrays let the anonymous callbacks update a shared total and reply count,
        // since captured locals must be effectively final.
        final long[] totalSize = {0};
        final int[] repliesCount = {0};
        for (final FileModel fileSystemEntry : fileSystemEntries) {
            final String pathToFile = String.format("%s/%s", remoteCurrentPath, fileSystemEntry.getName());
            // Sends one stat request per entry, all at once. Only the entry's own size is added;
            // directories are not summed over their contents.
            mSftpClient.requestStat(pathToFile, new IStatCallback() {
                @Override
                public void onSuccess(FileAttributes fileAttributes) {
                    Timber.d("--- Entry: %s size: %s bytes", pathToFile, fileAttributes.getSize());
                    totalSize[0] += fileAttributes.getSize();
                    // The total is reported once every entry in the list has answered.
                    repliesCount[0]++;
                    if (repliesCount[0] == fileSystemEntries.size()) {
                        actionListener.onRequestSizeExecuted(remote, remoteCurrentPath, totalSize[0]);
                    }
                }

                @Override
                public void onError(int code) {
                    // A failed stat adds nothing but still counts as a reply. For example, with 3
                    // entries of sizes 10 and 20 plus one failure, 30 is reported after the third
                    // reply. With an empty list no request is sent, so nothing is reported.
                    Timber.d("--- Entry: %s stat error: %s", pathToFile, SftpOptions.getErrorByCode(code));
                    repliesCount[0]++;
                    if (repliesCount[0] == fileSystemEntries.size()) {
                        actionListener.onRequestSizeExecuted(remote, remoteCurrentPath, totalSize[0]);
                    }
                }
            });
        }
    }

    @Override
    public void getPutSizeFileModels(String localCurrentPath, List<FileModel> fileSystemEntries) {
        Timber.d("---> getPutSizeModels();");
        // The local total is computed by FileUtils from localCurrentPath and the given entries;
        // this method returns nothing to the caller.
        FileUtils.totalSize(localCurrentPath, fileSystemEntries);
    }

    @Override
    public List<FileModel> prepareListFilesForUpload(String currentPath, List<FileModel> fileSystemEntries) {
        Timber.d("--- preparePutList()");
        // Local directories are expanded by FileUtils, which returns the list to upload.
        return FileUtils.expandDirectories(currentPath, fileSystemEntries);
    }

    @Override
    public void prepareListForDeleteAndGet(final boolean isDelete,
                                           final boolean isGet,
                                           final String rootPath,
                                           final List<FileModel> fileSystemEntries,
                                           final OnLibTermiusSftpSessionActionListener actionListener) {
        // Filled by the recursive scan and handed to the listener once every level has been
        // listed, together with the delete and get flags.
        final List<FileModel> resultList = new ArrayList<>();
        scanEntries(rootPath, resultList, fileSystemEntries, new ScanFolderCallback() {
            @Override
            public void scanFinished() {
                actionListener.onFilesListPrepared(isDelete, isGet, rootPath, resultList);
            }
        });
    }

    @Override
    public void listPath(final FileSortType sortType,
                         final List<FileModel> fileSystemEntries,
                         final String channelPath,
                         final OnLibTermiusSftpSessionActionListener actionListener) {
        Timber.d("---> listPath(%s);", channelPath);
        IListDirCallback iListDirCallback = new IListDirCallback() {
            @Override
            public void onSuccess(DirEntry[] entries) {
                Timber.d("---> listPath() SUCCESS!");
                List<DirEntry> dirEntries = Arrays.asList(entries);
                if (dirEntries.size() != 0) {
                    FileModel.fromDirEntries(dirEntries, fileSystemEntries);
                }
                Timber.d("---> listPath() pre prepare");
                FileUtils.sortEntries(fileSystemEntries, channelPath, sortType);
                Timber.d("---> listPath() pre lsFinishedRequest");
                actionListener.onLsRequestFinished(fileSystemEntries, "");
            }

            @Override
            public void onError(int code) {
                Timber.d("--- ls error: %s path: %s", code, channelPath);
                // On failure the list comes back unchanged, with the raw numeric code rather than
                // the text from getErrorByCode.
                actionListener.onLsRequestFinished(fileSystemEntries, "LS error: " + code);
            }
        };
        // The same escaping as changePath is applied before the path reaches the client.
        mSftpClient.listPath(updatePath(channelPath), iListDirCallback);
    }

    @Override
    public void remove(final String targetFile,
                       boolean isDirectory,
                       final OnLibTermiusSftpSessionActionListener ftpActionsListener) {
        Timber.d("--- remove path: (%s) isDir: %s", targetFile, isDirectory);

        IGeneralCallback iGeneralCallback;
        // Directory and file removals report through different listener methods. Directory results
        // carry a click listener that does nothing, and failures of either kind name targetFile.
        if (isDirectory) {
            iGeneralCallback = new IGeneralCallback() {
                @Override
                public void onSuccess() {
                    Timber.d("------ Directory was removed success");
                    ftpActionsListener.onRmDirRequestFinished("", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }

                @Override
                public void onError(int code) {
                    Timber.d("------ Error during directory removing: %s", SftpOptions.getErrorByCode(code));
                    ftpActionsListener.onRmDirRequestFinished("Error: " + SftpOptions.getErrorByCode(code),
                            targetFile,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                }
            };
        } else {
            iGeneralCallback = new IGeneralCallback() {
                @Override
                public void onSuccess() {
                    Timber.d("------ File was removed success");
                    ftpActionsListener.onRmRequestFinished("", "");
                }

                @Override
                public void onError(int code) {
                    Timber.d("------ Error during file removing: %s", SftpOptions.getErrorByCode(code));
                    ftpActionsListener.onRmRequestFinished("Error: " + SftpOptions.getErrorByCode(code),
                            targetFile);
                }
            };
        }
        mSftpClient.removeFileOrDirectory(isDirectory, targetFile, iGeneralCallback);
    }

    @Override
    public void requestHomePath(final OnLibTermiusSftpSessionActionListener ftpActionsListener) {
        // Asks for the real path of an empty path and stores the answer as the current directory
        // before notifying the listener.
        mSftpClient.requestRealPath("", new IReadLinkCallback() {
            @Override
            public void onSuccess(String result) {
                mChannelPath = result;
                ftpActionsListener.onGetHomePathRequestFinished(result);
            }

            @Override
            public void onError(int code) {
                Timber.d("------ error requestSftpHomePath: %s", SftpOptions.getErrorByCode(code));
                ftpActionsListener.onError(code);
            }
        });
    }


    // Escapes backslashes and the '?' and '*' wildcards in the path.
    private String updatePath(String path) {
        // Backslashes must be doubled first; otherwise the backslashes added before '?' and '*'
        // would be doubled too. For example, "a?b\c" becomes "a\?b\\c". Null or empty input is
        // returned unchanged.
        if (!TextUtils.isEmpty(path)) {
            return path
                    .replaceAll("\\\\", "\\\\\\\\")
                    .replaceAll("\\?", "\\\\?")
                    .replaceAll("\\*", "\\\\*");

        }
        return path;
    }

    @Override
    public AmazonS3Client getS3Client() {
        // This transport has no S3 client or bucket, so both getters return null.
        return null;
    }

    @Override
    public Bucket getS3Bucket() {
        return null;
    }

    public void setChannelPath(String path) {
        // Sets the current directory directly, without asking the server to resolve it.
        this.mChannelPath = path;
    }

    @Override
    public TransportLogger getLogger() {
        return mSftpClient.getLogger();
    }

}
