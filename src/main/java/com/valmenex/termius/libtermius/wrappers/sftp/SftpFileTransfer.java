package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import timber.log.Timber;

/**
 * Copies one file from a source side to a destination side. A null SftpManager stands for the
 * local file system. The reader puts parts into a queue and the writer takes them out; the writer
 * is started whenever parts arrive while it is idle, and the reader is suspended while the queue
 * is full. An S3 destination is written to a temporary file that is uploaded once complete. The
 * action listener hears onFileTransferred(direction, isLastFile) on success and onError(code) on
 * failure; a stopped transfer reports nothing.
 */
public class SftpFileTransfer {

    // rw-r--r-- for files created on a remote host
    private static final int FILE_PERMISSIONS = 420;
    // 1 MiB of 64 KiB parts
    private static final int MAX_QUEUED_PARTS = 16;
    // SFTP status "Failure"
    private static final int ERROR_FAILURE = 4;

    private final int mDirection;
    private final String mFileName;
    private final String mSourcePath;
    private final String mDestinationPath;
    private final boolean mIsLastFile;
    private final SftpManager mSourceManager;
    private final SftpManager mDestinationManager;
    private final SftpConnectionListener mProgressMonitor;
    private final OnLibTermiusSftpSessionActionListener mActionListener;
    private final AmazonS3Client mS3Client;
    private final Bucket mBucket;

    private final Queue<FilePart> mPartsQueue = new ConcurrentLinkedQueue<>();
    private final Object mLock = new Object();
    private IFileStreamController mReader;
    private IFileStreamController mWriter;
    // Local copy of a file bound for S3
    private File mUploadFile;
    private boolean mEndOfFile = false;
    private boolean mWaitingOfReader = true;
    private boolean mWriting = false;
    private boolean mReaderSuspended = false;
    // Set once the transfer has finished, failed or been stopped
    private boolean mDone = false;

    private final IReadFileCallback mReadCallback = new IReadFileCallback() {
        @Override
        public void onFilePart(FilePart filePart) {
            queuePart(filePart);
        }

        @Override
        public void onError(int code) {
            fail(code);
        }

        @Override
        public void onClose() {
            if (mReader != null) {
                mReader.dispose();
            }
        }
    };

    private final IWriteFileCallback mWriteCallback = new IWriteFileCallback() {
        @Override
        public FilePart pollPart() {
            FilePart part;
            boolean resumeReader = false;
            synchronized (mLock) {
                part = mDone ? null : mPartsQueue.poll();
                if (part == null) {
                    if (!mEndOfFile) {
                        mWaitingOfReader = true;
                        mWriting = false;
                    }
                } else if (mReaderSuspended && mPartsQueue.size() <= MAX_QUEUED_PARTS / 2) {
                    mReaderSuspended = false;
                    resumeReader = true;
                }
            }
            if (resumeReader) {
                mReader.start();
            }
            if (part != null) {
                setTransferProgress(part.getData().length);
            }
            return part;
        }

        @Override
        public void onSuccess() {
            complete();
        }

        @Override
        public void onError(int code) {
            fail(code);
        }

        @Override
        public void onClose() {
            if (mWriter != null) {
                mWriter.dispose();
            }
        }
    };

    /**
     * The file is srcDir + "/" + fileName. destPath is the full destination path, or for an S3
     * destination the folder the file goes into. s3Client and bucket serve an S3 side whose
     * session does not supply its own.
     */
    public SftpFileTransfer(int direction, String srcDir, String fileName, String destPath, boolean isLastFile,
                            SftpManager sourceManager, SftpManager destinationManager,
                            SftpConnectionListener progressMonitor, OnLibTermiusSftpSessionActionListener actionListener,
                            AmazonS3Client s3Client, Bucket bucket) {
        mDirection = direction;
        mFileName = fileName;
        mSourcePath = srcDir + "/" + fileName;
        mDestinationPath = destPath;
        mIsLastFile = isLastFile;
        mSourceManager = sourceManager;
        mDestinationManager = destinationManager;
        mProgressMonitor = progressMonitor;
        mActionListener = actionListener;
        mS3Client = s3Client;
        mBucket = bucket;
    }

    public void startTransfer() {
        Timber.d("--- startTransfer %s -> %s, direction %s", mSourcePath, mDestinationPath, mDirection);
        mWriter = createWriter();
        if (mWriter == null || isDone()) {
            return;
        }
        mReader = createReader();
        if (isDone()) {
            return;
        }
        mReader.start();
    }

    /**
     * Ends the transfer without reporting to the action listener. Later calls do nothing.
     */
    public void stopTransfer() {
        synchronized (mLock) {
            if (mDone) {
                return;
            }
            mDone = true;
            mPartsQueue.clear();
        }
        Timber.d("--- stopTransfer %s", mSourcePath);
        if (mReader != null) {
            mReader.suspend();
        }
        closeStreams();
        deleteUploadFile();
    }

    public Queue<FilePart> getPartsQueue() {
        return mPartsQueue;
    }

    /**
     * Queues the parts of a reader that delivers the whole file at once.
     */
    public void addAllParts(List<FilePart> parts) {
        boolean startWriter;
        synchronized (mLock) {
            if (mDone) {
                return;
            }
            for (FilePart part : parts) {
                mPartsQueue.add(part);
                if (part.isLastPart()) {
                    mEndOfFile = true;
                }
            }
            startWriter = takeIdleWriter();
        }
        if (startWriter) {
            mWriter.start();
        }
    }

    /**
     * Passes the number of bytes just transferred to the progress monitor, and stops the transfer
     * when the monitor reports that the user cancelled.
     */
    public void setTransferProgress(long bytes) {
        // An S3 download counts for one half of the work (S3FileReader reports half of each
        // downloaded byte), so writing the downloaded parts counts for the other half.
        if ((mDirection == SftpManager.FROM_S3_TO_LOCAL || mDirection == SftpManager.FROM_S3_TO_REMOTE) && isEndOfFile()) {
            bytes = bytes / 2;
        }
        if (mProgressMonitor != null && !mProgressMonitor.canCancel(bytes)) {
            stopTransfer();
        }
    }

    /**
     * True once the last part has been queued.
     */
    public boolean isEndOfFile() {
        synchronized (mLock) {
            return mEndOfFile;
        }
    }

    /**
     * Set by a writer that found the queue empty: the next part starts it again.
     */
    public void setWaitingOfReader(boolean waitingOfReader) {
        synchronized (mLock) {
            mWaitingOfReader = waitingOfReader;
        }
    }

    public void setWriting(boolean writing) {
        synchronized (mLock) {
            mWriting = writing;
        }
    }

    public int getDirection() {
        return mDirection;
    }

    private boolean isDone() {
        synchronized (mLock) {
            return mDone;
        }
    }

    // Called with mLock held
    private boolean takeIdleWriter() {
        if (mWaitingOfReader && !mWriting) {
            mWaitingOfReader = false;
            mWriting = true;
            return true;
        }
        return false;
    }

    private void queuePart(FilePart part) {
        boolean startWriter;
        synchronized (mLock) {
            if (mDone) {
                return;
            }
            mPartsQueue.add(part);
            if (part.isLastPart()) {
                mEndOfFile = true;
            }
            startWriter = takeIdleWriter();
            if (!part.isLastPart() && !mReaderSuspended && mPartsQueue.size() >= MAX_QUEUED_PARTS) {
                mReaderSuspended = true;
                mReader.suspend();
            }
        }
        if (startWriter) {
            mWriter.start();
        }
    }

    private IFileStreamController createWriter() {
        if (mDestinationManager != null && mDestinationManager.isS3Manager()) {
            try {
                mUploadFile = File.createTempFile("transfer", null);
            } catch (IOException e) {
                Timber.e(e);
                fail(ERROR_FAILURE);
                return null;
            }
            return new LocalFileWriter(mUploadFile.getAbsolutePath(), this, mWriteCallback);
        }
        IFileStreamController writer = null;
        if (mDestinationManager != null) {
            writer = mDestinationManager.getFileSystemSession().getFileWriter(mDestinationPath, FILE_PERMISSIONS, mWriteCallback);
        }
        // Sessions without a stream of their own (local, S3) give null: the file is local.
        if (writer == null) {
            writer = new LocalFileWriter(mDestinationPath, this, mWriteCallback);
        }
        return writer;
    }

    private IFileStreamController createReader() {
        if (mSourceManager != null && mSourceManager.isS3Manager()) {
            FileSystemSession session = mSourceManager.getFileSystemSession();
            AmazonS3Client s3Client = session.getS3Client() != null ? session.getS3Client() : mS3Client;
            Bucket bucket = session.getS3Bucket() != null ? session.getS3Bucket() : mBucket;
            return new S3FileReader(s3Client, bucket, mSourcePath, mDestinationPath, this, mReadCallback);
        }
        IFileStreamController reader = null;
        if (mSourceManager != null) {
            reader = mSourceManager.getFileSystemSession().getFileReader(mSourcePath, mReadCallback);
        }
        if (reader == null) {
            reader = new LocalFileReader(mSourcePath, this, mReadCallback);
        }
        return reader;
    }

    private void complete() {
        synchronized (mLock) {
            if (mDone) {
                return;
            }
            mDone = true;
        }
        Timber.d("--- transferred %s", mSourcePath);
        closeStreams();
        if (mUploadFile != null) {
            uploadToS3();
        } else {
            mActionListener.onFileTransferred(mDirection, mIsLastFile);
        }
    }

    private void fail(int code) {
        synchronized (mLock) {
            if (mDone) {
                return;
            }
            mDone = true;
            mPartsQueue.clear();
        }
        Timber.d("--- transfer of %s failed: %s", mSourcePath, code);
        closeStreams();
        deleteUploadFile();
        mActionListener.onError(code);
    }

    private void closeStreams() {
        if (mReader != null) {
            mReader.close();
        }
        if (mWriter != null) {
            mWriter.close();
        }
    }

    /**
     * Uploads the completed local copy under the key destPath/fileName (no leading slash), on its
     * own thread.
     */
    private void uploadToS3() {
        FileSystemSession session = mDestinationManager.getFileSystemSession();
        final AmazonS3Client s3Client = session.getS3Client() != null ? session.getS3Client() : mS3Client;
        final Bucket bucket = session.getS3Bucket() != null ? session.getS3Bucket() : mBucket;
        String key = mDestinationPath + "/" + mFileName;
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        final String objectKey = key;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s3Client.putObject(bucket.getName(), objectKey, mUploadFile);
                    deleteUploadFile();
                    mActionListener.onFileTransferred(mDirection, mIsLastFile);
                } catch (RuntimeException e) {
                    Timber.e(e);
                    deleteUploadFile();
                    mActionListener.onError(ERROR_FAILURE);
                }
            }
        }, "s3-upload").start();
    }

    private void deleteUploadFile() {
        if (mUploadFile != null && mUploadFile.exists() && !mUploadFile.delete()) {
            Timber.d("--- cannot delete %s", mUploadFile);
        }
    }
}
