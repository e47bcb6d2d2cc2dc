/*
 * Wraps a file-system transport as a session of the FileSystem type. Each file operation goes
 * straight to the transport, and the transport's connection events become the base session's
 * connect, disconnect and failure notifications. The constructor gives the transport a listener
 * that calls notifyOnConnect, notifyOnDisconnect or notifyFailed, so session observers learn of
 * state changes through the base class rather than from the transport. The session itself adds
 * only a host id, stored for whoever created it. Results of the delegated operations come back
 * through the listeners and callbacks passed in, except the few methods that return a value.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.base.BaseSession;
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

public class FileSystemSession extends BaseSession<FileSystemSessionTransport> {

    /**
     * Id of the host this session belongs to; it stays 0 until setHostId is called, and the
     * session never reads it itself.
     */
    private long mHostId;

    public FileSystemSession(FileSystemSessionTransport transport) {
        super(SessionType.FileSystem, transport);
        mTransport = transport;
        // The listener field is already initialised here, because Java runs field initialisers
        // right after super() returns and before the rest of the constructor, so a non-null
        // listener is registered.
        mTransport.setOnFileSystemTransportStateChangedListener(mOnFileSystemSessionTransportStateChanged);
    }

    /**
     * Maps transport state changes onto the base session's notifications; on failure, the
     * exception message is logged before observers are notified.
     */
    private Transport.TransportStateListener mOnFileSystemSessionTransportStateChanged = new Transport.TransportStateListener() {

        @Override
        public void onConnected() {
            notifyOnConnect();
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnect();
        }

        @Override
        public void onFail(Exception exception) {
            getSessionLogger().info(exception.getMessage());
            notifyFailed(exception);
        }
    };

    public void setHostId(long hostId) {
        this.mHostId = hostId;
    }

    public long getHostId() {
        return mHostId;
    }

    @Override
    protected void onConnectProcessingSuccessful() {
    }

    /**
     * A failure during connect processing is treated the same way as a transport failure: its
     * message is logged, then observers are notified.
     */
    @Override
    protected void onConnectProcessingFailed(Exception exception) {
        getSessionLogger().info(exception.getMessage());
        notifyFailed(exception);
    }

    @Override
    protected void onDisconnectProcessingSuccessful() {
    }

    public String getCurrentPath() {
        return mTransport.getCurrentPath();
    }

    public void getGetSizeFileModels(boolean isFolder, String path, List<FileModel> list, OnLibTermiusSftpSessionActionListener onLibTermiusSftpSessionActionListener) {
        mTransport.getGetSizeFileModels(isFolder, path, list, onLibTermiusSftpSessionActionListener);
    }

    public void getPutSizeFileModels(String path, List<FileModel> list) {
        mTransport.getPutSizeFileModels(path, list);
    }

    public void prepareListForDeleteAndGet(boolean isFile, boolean isFromPrivate, String srcPath, List<FileModel> models, OnLibTermiusSftpSessionActionListener listener) {
        mTransport.prepareListForDeleteAndGet(isFile, isFromPrivate, srcPath, models, listener);
    }

    /**
     * Delegates to the transport's prepareListFilesForUpload and returns that list directly,
     * unlike most methods here, which report through a listener.
     */
    public List<FileModel> prepareListOfLocalFiles(String srcPath, List<FileModel> models) {
        return mTransport.prepareListFilesForUpload(srcPath, models);
    }

    /**
     * Reading and changing the storage class both report through the transport's
     * StorageClassCallback, not through the session action listener.
     */
    public void getStorageClass(String path, AbstractSftpManager.StorageClassCallback callback) {
        mTransport.fetchStorageClass(path, callback);
    }

    public void changeStorageClass(String path, StorageClass storageClass, AbstractSftpManager.StorageClassCallback callback) {
        mTransport.changeStorageClass(path, storageClass, callback);
    }

    public void rename(String oldName, String newName, OnLibTermiusSftpSessionActionListener onLibTermiusSftpSessionActionListener) {
        mTransport.rename(oldName, newName, onLibTermiusSftpSessionActionListener);
    }

    public void cancelTransferring() {
        mTransport.cancelTransferring();
    }

    public void transferFile(int direction, String srcPath, String destPath, String fileName, boolean isExecutable, boolean isAppend, SftpManager srcSftpManager, SftpManager destSftpManager, SftpConnectionListener sftpConnectionListener, OnLibTermiusSftpSessionActionListener listener) {
        mTransport.transferFile(direction, srcPath, destPath, fileName, isExecutable, isAppend, srcSftpManager, destSftpManager, sftpConnectionListener, listener);
    }

    public void transferDirectory(int direction, boolean isMoving, String path, OnLibTermiusSftpSessionActionListener onLibTermiusSftpSessionActionListener) {
        mTransport.transferDirectory(direction, isMoving, path, onLibTermiusSftpSessionActionListener);
    }

    /**
     * Returns a stream controller whose start, suspend, close and dispose drive the transfer, with
     * progress and errors arriving through the callback passed in.
     */
    public IFileStreamController getFileWriter(String path, int direction, IWriteFileCallback writeCallback) {
        return mTransport.getFileWriter(path, direction, writeCallback);
    }

    public IFileStreamController getFileReader(String path, IReadFileCallback readCallback) {
        return mTransport.getFileReader(path, readCallback);
    }

    public void remove(String path, boolean isFolder, OnLibTermiusSftpSessionActionListener listener) {
        mTransport.remove(path, isFolder, listener);
    }

    public void makeDirectory(String newPath, OnLibTermiusSftpSessionActionListener listener) {
        mTransport.makeDirectory(newPath, listener);
    }

    public void listPath(FileSortType type, List<FileModel> list, String path, OnLibTermiusSftpSessionActionListener listener) {
        mTransport.listPath(type, list, path, listener);
    }

    public void changePath(String path, OnLibTermiusSftpSessionActionListener listener) {
        mTransport.changePath(path, listener);
    }

    public void requestHomePath(OnLibTermiusSftpSessionActionListener listener) {
        mTransport.requestHomePath(listener);
    }

    public void changeMode(String path, int mode, OnLibTermiusSftpSessionActionListener listener) {
        mTransport.changeMode(path, mode, listener);
    }

    /**
     * Expose the transport's S3 bucket and client to callers that work with the object store
     * directly.
     */
    public Bucket getS3Bucket() {
        return mTransport.getS3Bucket();
    }

    public AmazonS3Client getS3Client() {
        return mTransport.getS3Client();
    }
}
