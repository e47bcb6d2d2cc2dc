/*
 * Implements the file-system session over the device's external storage, so listing, navigation,
 * removal, mkdir, chmod and rename work on java.io.File instead of a remote server. The instance
 * keeps the current directory in mCurrentPath, which starts at the storage root. listPath reads
 * it, changePath updates it only when the target is a directory, and changeMode and rename resolve
 * names against it. Results go to the passed OnLibTermiusSftpSessionActionListener, where an empty
 * string means success and a message means failure. prepareListForDeleteAndGet walks folders level
 * by level through scanEntries and lsDirectory before reporting one flattened list.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.terminal.transport.stub.files.FileUtils;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpFileTransfer;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.LsCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.ScanFolderCallback;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;
import com.server.auditor.ssh.client.sftp.aws.s3.S3SftpManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logging.core.Logger;

public class LocalFileSystemSessionTransport extends FileSystemSessionTransport {
    /**
     * Evaluated once when the class loads; serves as both the starting current path and the path
     * requestHomePath reports.
     */
    private static final String LOCAL_HOME_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * Directory that listPath lists and that changeMode and rename join names onto; only the
     * constructor and changePath assign it.
     */
    private String mCurrentPath;
    /**
     * Copy of the last listing made while mCurrentPath was a directory; listPath always reports
     * this list rather than its own argument.
     */
    private List<FileModel> mFileModelsCurrentDir;
    /**
     * Holds the transfer most recently started by transferFile; each new download replaces it.
     */
    private SftpFileTransfer mSftpFileTransfer;

    /**
     * Local storage needs no connection, so connect and disconnect do nothing and isConnected
     * always answers true.
     */
    public void connect() throws Exception {
    }

    public void changeStorageClass(String storageClass, StorageClass storageClassType, AbstractSftpManager.StorageClassCallback storageClassCallback) {
    }

    public void fetchStorageClass(String key, AbstractSftpManager.StorageClassCallback callback) {
    }

    public List<FileModel> prepareListFilesForUpload(String currentPath, List<FileModel> files) {
        return FileUtils.expandDirectories(currentPath, files);
    }

    public void disconnect() throws Exception {
    }

    public boolean isConnected() {
        return true;
    }

    /**
     * Returns a new TransportLogger on every call rather than a shared instance.
     */
    public TransportLogger getLogger() {
        return new TransportLogger();
    }

    public void cancelTransferring() {
    }

    public String getCurrentPath() {
        return this.mCurrentPath;
    }

    /**
     * The S3 accessors and both stream factories return null here, so callers must not expect a
     * client, bucket or stream from local storage.
     */
    public AmazonS3Client getS3Client() {
        return null;
    }

    public Bucket getS3Bucket() {
        return null;
    }

    public IFileStreamController getFileReader(String path, IReadFileCallback readFileCallback) {
        return null;
    }

    public IFileStreamController getFileWriter(String path, int fileSize, IWriteFileCallback writeFileCallback) {
        return null;
    }

    public void getPutSizeFileModels(String path, List<FileModel> fileModels) {
    }

    @Override
    public void getGetSizeFileModels(
            boolean isRecursive,
            String path,
            List<FileModel> fileModels,
            OnLibTermiusSftpSessionActionListener listener
    ) {}

    public LocalFileSystemSessionTransport() {
        this.mCurrentPath = LOCAL_HOME_PATH;
        this.mFileModelsCurrentDir = new ArrayList();
    }

    public void requestHomePath(OnLibTermiusSftpSessionActionListener listener) {
        listener.onGetHomePathRequestFinished(LOCAL_HOME_PATH);
    }

    /**
     * The path argument is ignored and mCurrentPath is listed instead. New entries are appended to
     * the caller's fileModels without clearing it, so anything already in that list is sorted and
     * cached together with them.
     */
    public void listPath(FileSortType sortType, List<FileModel> fileModels, String path, OnLibTermiusSftpSessionActionListener listener) {
        File directory = new File(this.mCurrentPath);
        if (directory.isDirectory()) {
            File[] filesInCurrentDir = directory.listFiles();
            // listFiles returns null when the directory cannot be read; the loop is then skipped
            // and only the caller's existing entries are sorted and cached.
            if (filesInCurrentDir != null) {
                for (File file : filesInCurrentDir) {
                    fileModels.add(FileUtils.fileModelOf(file));
                }
            }
            FileUtils.sortEntries(fileModels, this.mCurrentPath, sortType);
            this.mFileModelsCurrentDir.clear();
            this.mFileModelsCurrentDir.addAll(fileModels);
        }
        // When mCurrentPath is no longer a directory, the cache is untouched and the previous
        // listing is sent again with an empty error string.
        listener.onLsRequestFinished(this.mFileModelsCurrentDir, "");
    }

    /**
     * A path ending in ".." loses its last two segments. For example,
     * "/storage/emulated/0/Download/.." splits into six segments, and the loop runs for i from 0
     * to 3. The empty first segment is skipped, which gives "/storage/emulated/0". "/.." yields
     * "/". A leading "//" loses one slash. The listener gets the computed path even when it is not
     * a directory and mCurrentPath stays unchanged.
     */
    public void changePath(String path, OnLibTermiusSftpSessionActionListener listener) {
        if (path.endsWith("..")) {
            String[] pathSegments = path.split("/");
            if (pathSegments.length != 0) {
                String largePath = "/";
                for (int i = 0; i < pathSegments.length - 2; i++) {
                    if (!TextUtils.isEmpty(pathSegments[i])) {
                        largePath = largePath + pathSegments[i];
                        // The slash is left off after the last kept segment (index length - 3), so
                        // the result has no trailing slash.
                        if (i != pathSegments.length - 3) {
                            largePath = largePath + "/";
                        }
                    }
                }
                path = largePath;
            }
        } else if (path.startsWith("//")) {
            path = path.substring(1);
        }
        if (new File(path).isDirectory()) {
            this.mCurrentPath = path;
        }
        listener.onGetPathRequestFinished(path);
    }

    /**
     * currentPath is used as a full path here and is not joined to mCurrentPath. File.delete
     * removes a directory only when it is empty, so non-empty folders report the error. Directory
     * results carry an empty message and an empty path on success and a no-op click listener
     * either way.
     */
    public void remove(String currentPath, boolean isDirectory, OnLibTermiusSftpSessionActionListener listener) {
        File file = new File(currentPath);
        if (isDirectory) {
            if (file.delete()) {
                listener.onRmDirRequestFinished("", "", new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
            } else {
                listener.onRmDirRequestFinished("Can't remove the directory", currentPath, new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
            }
        } else if (file.delete()) {
            listener.onRmRequestFinished("", currentPath);
        } else {
            listener.onRmRequestFinished("Can't remove the file", currentPath);
        }
    }

    public void makeDirectory(String newDirectoryName, OnLibTermiusSftpSessionActionListener listener) {
        File newDir = new File(newDirectoryName);
        boolean isCreated = newDir.isDirectory();
        // A path that already exists counts as success only if it is a directory. mkdir creates
        // one level only, so a missing parent makes this fail.
        if (!newDir.exists()) {
            isCreated = newDir.mkdir();
        }
        if (isCreated) {
            listener.onMkDirRequestFinished("");
        } else {
            listener.onMkDirRequestFinished("Can't create the directory");
        }
    }

    /**
     * Only the owner read, write and execute bits of a Unix mode (octal 0400, 0200, 0100) are
     * applied, and group and other bits are ignored. For example, mode 420 (octal 0644) gives 420
     * & 64 = 0, so the file is not executable, while 420 & 256 and 420 & 128 are non-zero, so it
     * is readable and writable.
     */
    public void changeMode(String currentPath, int mode, OnLibTermiusSftpSessionActionListener listener) {
        boolean z;
        boolean isChanged = true;
        // Unlike remove, the argument is a name relative to the current directory.
        String newPath = String.format("%s/%s", new Object[]{this.mCurrentPath, currentPath});
        File file = new File(newPath);
        // All three setters run even after an earlier one fails, so one bad permission does not
        // stop the others from being applied.
        if (file.setExecutable((mode & 64) != 0)) {
            Logger.debug("SftpSessionLocalChannel setExecutable");
        } else {
            Logger.error("SftpSessionLocalChannel setExecutable");
            isChanged = false;
        }
        if (file.setReadable((mode & 256) != 0)) {
            Logger.debug("SftpSessionLocalChannel setReadable");
        } else {
            Logger.error("SftpSessionLocalChannel setReadable");
            isChanged = false;
        }
        if ((mode & 128) != 0) {
            z = true;
        } else {
            z = false;
        }
        if (file.setWritable(z)) {
            Logger.debug("SftpSessionLocalChannel setWritable");
        } else {
            Logger.error("SftpSessionLocalChannel setWritable");
            isChanged = false;
        }
        // Each permission failure is logged, and the listener reports an error if any failed.
        listener.onChangeModeRequestFinished(isChanged ? "" : "Can't change the mode");
    }

    /**
     * Both names are resolved against mCurrentPath, and the error message carries the full source
     * path.
     */
    public void rename(String oldName, String newName, OnLibTermiusSftpSessionActionListener listener) {
        String sourcePath = String.format("%s/%s", new Object[]{this.mCurrentPath, oldName});
        String destinationPath = String.format("%s/%s", new Object[]{this.mCurrentPath, newName});
        if (new File(sourcePath).renameTo(new File(destinationPath))) {
            listener.onRenameRequestFinished("");
        } else {
            listener.onRenameRequestFinished("Unable to rename " + sourcePath);
        }
    }

    /**
     * For uploads, operation types 0, 1 and 5 to 8 are handed to the other manager's session with
     * a destination under its current path. Types 2 to 4 create sourcePath locally as a directory
     * and report completion even when mkdir fails, which is only logged. Any other type returns
     * without notifying the listener.
     */
    public void transferFile(int operationType, String destPath, String fileName, String sourcePath, boolean isRecursive, boolean isUpload, SftpManager sftpManager, SftpManager otherSftpManager, SftpConnectionListener sftpConnectionListener, OnLibTermiusSftpSessionActionListener listener) {
        String destDirPath;
        if (isUpload) {
            switch (operationType) {
                case 0:
                case 1:
                case 5:
                case 6:
                case 7:
                case 8:
                    destDirPath = String.format("%s/%s", new Object[]{otherSftpManager.getFileSystemSession().getCurrentPath(), fileName});
                    otherSftpManager.getFileSystemSession().transferDirectory(operationType, isRecursive, destDirPath, listener);
                    return;
                case 2:
                case 3:
                case 4:
                    File dir = new File(sourcePath);
                    if (!dir.mkdir()) {
                        Logger.debug("----- Can't create the directory: %s", sourcePath);
                    }
                    listener.onFileTransferred(operationType, isRecursive);
                    return;
                default:
                    return;
            }
        }
        // Reached only when isUpload is false, because every upload case returns.
        destDirPath = String.format("%s/%s", new Object[]{destPath, fileName});
        AmazonS3Client amazonS3Client = null;
        Bucket bucket = null;
        // The S3 client and bucket are taken only when the other manager is an S3 manager;
        // otherwise both are passed as null.
        if (!(otherSftpManager == null || !otherSftpManager.isS3Manager() || otherSftpManager == null)) {
            amazonS3Client = ((S3SftpManager) otherSftpManager).getS3Client();
            bucket = ((S3SftpManager) otherSftpManager).getS3Bucket();
        }
        this.mSftpFileTransfer = new SftpFileTransfer(operationType, destPath, fileName, sourcePath, isRecursive, sftpManager, otherSftpManager, sftpConnectionListener, listener, amazonS3Client, bucket);
        this.mSftpFileTransfer.startTransfer();
        Logger.debug("---- create sftpFileTransfer: %s", this.mSftpFileTransfer);
    }

    public void transferDirectory(int operationType, boolean isRecursive, String directory, OnLibTermiusSftpSessionActionListener listener) {
    }

    /**
     * Lists rootPath/name and prefixes each child with the parent's relative name. For example,
     * directory "a" holding "b.txt" yields an entry named "a/b.txt", so names stay relative to
     * rootPath at every depth. The callback runs before this method returns.
     */
    private void lsDirectory(String rootPath, FileModel directory, LsCallback lsCallback) {
        final List<FileModel> scanEntries = new ArrayList();
        File dir = new File(rootPath + File.separator + directory.getName());
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    FileModel fileModelOfFile = FileUtils.fileModelOf(file);
                    fileModelOfFile.setName(directory.getName() + "/" + file.getName());
                    scanEntries.add(fileModelOfFile);
                }
            }
            // The success callback fires only when the path is a directory.
            lsCallback.lsFinishedSuccess(scanEntries);
        } else {
            lsCallback.lsFinishedError();
        }
    }

    /**
     * Adds every given entry, file or folder, to the accumulated list, then lists each folder and
     * recurses on their combined children once all folders have answered. The scan stops when a
     * level holds no folders. Because lsDirectory answers synchronously, each deeper level runs
     * inside the previous level's last listing call. For example, [a/, f.txt] where a holds b/ and
     * c.txt produces a, f.txt, a/b, a/c.txt, so each parent precedes its contents.
     */
    private void scanEntries(String rootPath, List<FileModel> scanEntries, List<FileModel> directories, ScanFolderCallback scanFolderCallback) {
        List<FileModel> directoriesForNextStep = new ArrayList();
        final List<FileModel> entriesForNextStep = new ArrayList();
        for (FileModel entry : directories) {
            if (entry.isDirectory()) {
                scanEntries.add(entry);
                directoriesForNextStep.add(entry);
            } else {
                scanEntries.add(entry);
            }
        }
        final int countOfFolders = directoriesForNextStep.size();
        if (countOfFolders != 0) {
            final String absPath = rootPath;
            final List<FileModel> list = scanEntries;
            final ScanFolderCallback scanFolderCallback2 = scanFolderCallback;
            LsCallback scanFolderContentCallback = new LsCallback() {
                // Counts successes and errors alike, so an unreadable folder still lets the next
                // level start.
                int callbacksCounter = 0;

                public void lsFinishedSuccess(List<FileModel> lsEntries) {
                    entriesForNextStep.addAll(lsEntries);
                    this.callbacksCounter++;
                    if (this.callbacksCounter == countOfFolders) {
                        LocalFileSystemSessionTransport.this.scanEntries(absPath, list, entriesForNextStep, scanFolderCallback2);
                    }
                }

                public void lsFinishedError() {
                    this.callbacksCounter++;
                    if (this.callbacksCounter == countOfFolders) {
                        LocalFileSystemSessionTransport.this.scanEntries(absPath, list, entriesForNextStep, scanFolderCallback2);
                    }
                }
            };
            for (FileModel entry2 : directoriesForNextStep) {
                Logger.debug("--- Found entry by scan: %s", entry2.getName());
                lsDirectory(rootPath, entry2, scanFolderContentCallback);
            }
        } else {
            scanFolderCallback.scanFinished();
        }
    }

    /**
     * The flags and destDir pass through unchanged to the listener along with the flattened list;
     * destDir is the root that all entry names are relative to.
     */
    public void prepareListForDeleteAndGet(boolean isDeleteAction, boolean isSafeMode, String destDir, List<FileModel> fileModels, final OnLibTermiusSftpSessionActionListener listener) {
        final String str = destDir;
        final boolean z = isDeleteAction;
        final boolean z2 = isSafeMode;
        final List<FileModel> scanEntries = new ArrayList();
        scanEntries(str, scanEntries, fileModels, new ScanFolderCallback() {
            public void scanFinished() {
                listener.onFilesListPrepared(z, z2, str, scanEntries);
            }
        });
    }
}
