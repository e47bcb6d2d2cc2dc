/*
 * Defines what a file-system transport must provide so a file-system session can forward to it:
 * navigation, listing, size queries, transfers, file streams, permissions, storage class and S3
 * access. It extends the generic Transport with the FileSystem session type fixed in its
 * constructor and leaves every operation abstract, so each concrete transport decides how the work
 * is done. Most operations take a session action listener for their results, while the
 * connection-state listener is set only through the final setter.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.transport.base.Transport;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;

import java.util.List;

public abstract class FileSystemSessionTransport extends Transport {

    protected FileSystemSessionTransport() {
        super(SessionType.FileSystem);
    }

    /**
     * Final, so subclasses cannot change how the state listener is stored; it overwrites the
     * inherited mOnSessionTransportStateChanged, so only the last listener set is kept.
     */
    public final void setOnFileSystemTransportStateChangedListener(TransportStateListener onFileSystemTransportStateChangedListener) {
        mOnSessionTransportStateChanged = onFileSystemTransportStateChangedListener;
    }

    /**
     * The current path is returned directly rather than through a listener.
     */
    public abstract String getCurrentPath();

    public abstract void getGetSizeFileModels(boolean isFolder, String path, List<FileModel> list, OnLibTermiusSftpSessionActionListener onLibTermiusSftpSessionActionListener);

    public abstract void getPutSizeFileModels(String path, List<FileModel> list);

    public abstract void fetchStorageClass(String path, AbstractSftpManager.StorageClassCallback callback);

    public abstract void changeStorageClass(String path, StorageClass storageClass, AbstractSftpManager.StorageClassCallback callback);

    public abstract void cancelTransferring();

    /**
     * Returns its list instead of calling a listener; the session exposes this method as
     * prepareListOfLocalFiles.
     */
    public abstract List<FileModel> prepareListFilesForUpload(String srcPath, List<FileModel> models);

    public abstract void prepareListForDeleteAndGet(boolean isFile, boolean isFromPrivate, String srcPath, List<FileModel> models, OnLibTermiusSftpSessionActionListener listener);

    public abstract void rename(String oldName, String newName, OnLibTermiusSftpSessionActionListener onLibTermiusSftpSessionActionListener);

    /**
     * A file transfer gets both the source and destination SftpManager, a connection listener and
     * an action listener, plus flags for executable mode and appending.
     */
    public abstract void transferFile(int direction, String srcPath, String destPath, String fileName, boolean isExecutable, boolean isAppend, SftpManager srcSftpManager, SftpManager destSftpManager, SftpConnectionListener sftpConnectionListener, OnLibTermiusSftpSessionActionListener listener);

    public abstract void transferDirectory(int direction, boolean isMoving, String path, OnLibTermiusSftpSessionActionListener onLibTermiusSftpSessionActionListener);

    /**
     * File streams come back as controllers, with data and errors reported through the write or
     * read callback; only the writer also takes a direction.
     */
    public abstract IFileStreamController getFileWriter(String path, int direction, IWriteFileCallback writeCallback);

    public abstract IFileStreamController getFileReader(String path, IReadFileCallback readCallback);

    public abstract void remove(String path, boolean isFolder, OnLibTermiusSftpSessionActionListener listener);

    public abstract void makeDirectory(String newPath, OnLibTermiusSftpSessionActionListener listener);

    public abstract void listPath(FileSortType type, List<FileModel> list, String path, OnLibTermiusSftpSessionActionListener listener);

    public abstract void changePath(String path, OnLibTermiusSftpSessionActionListener listener);

    public abstract void requestHomePath(OnLibTermiusSftpSessionActionListener listener);

    public abstract void changeMode(String path, int mode, OnLibTermiusSftpSessionActionListener listener);

    public abstract AmazonS3Client getS3Client();

    public abstract Bucket getS3Bucket();
}
