/*
 * Exposes an S3 file-system session through the SftpManager interface. Client, bucket,
 * current-path and storage-class work is passed to the inherited mFileSystemSession. The SSH and
 * terminal hooks return fixed values: isS3Manager gives true, isLegacy false, putPath false, getId
 * 0 and getTerminalSession null.
 */
package com.server.auditor.ssh.client.sftp.aws.s3;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.OnSftpCalcSizeListener;

import java.util.List;

public class S3SftpManager extends SftpManager {

    private String bucketName;

    public S3SftpManager(FileSystemSession fileSystemSession, String bucketName) {
        // The superclass receives a fixed negative id and a null third argument, but getId below
        // returns 0 whatever was passed here.
        super(fileSystemSession, -120L, null);
        this.bucketName = bucketName;
    }

    public AmazonS3Client getS3Client() {
        return mFileSystemSession.getS3Client();
    }

    public Bucket getS3Bucket() {
        return mFileSystemSession.getS3Bucket();
    }

    @Override
    public void getRealCurrentPath() {
        // Reports mCurrentPath without asking the session, so getChannelPath must run first if the
        // listener is to receive the session's present path.
        mOnLibTermiusSftpSessionActionListener.onGetPathRequestFinished(mCurrentPath);
    }

    @Override
    public String getBucketName() {
        // Returns the name given to the constructor, which is held apart from the Bucket object
        // that getS3Bucket reads from the session.
        return bucketName;
    }

    @Override
    public void calculateSizeChoosen(String path, List<FileModel> fileModels, OnSftpCalcSizeListener sftpCalcSizeListener) {

    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    @Override
    public boolean isS3Manager() {
        return true;
    }

    @Override
    public boolean putPath(String s, TerminalSession terminalSession) {
        return false;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public TerminalSession getTerminalSession() {
        return null;
    }

    @Override
    public void rename(String oldPath, String newPath) {
        super.rename(oldPath, newPath);
    }

    @Override
    public void getChannelPath() {
        this.mCurrentPath = mFileSystemSession.getCurrentPath();
    }

    @Override
    public Connection getSshConnection() {
        return mConnection;
    }

    @Override
    public void changeMode(String path, int code) {

    }

    @Override
    public void getStorageClass(String path, AbstractSftpManager.StorageClassCallback callback) {
        // Neither storage-class call returns a result; the session delivers its answer through the
        // caller's callback.
        mFileSystemSession.getStorageClass(path, callback);
    }

    @Override
    public void changeStorageClass(String path, StorageClass storageClass, AbstractSftpManager.StorageClassCallback callback) {
        mFileSystemSession.changeStorageClass(path, storageClass, callback);
    }

}
