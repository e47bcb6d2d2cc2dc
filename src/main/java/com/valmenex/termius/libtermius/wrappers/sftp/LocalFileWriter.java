/*
 * Writes the parts queued in a shared SftpFileTransfer to a local file and reports each written
 * part's length as progress. start drains the queue in a loop that stops when the queue is empty,
 * the last part is written, a write fails, or suspend sets the flag. If the queue runs dry before
 * the end of the file, the writer marks the transfer as waiting for the reader and not writing,
 * then returns. Another start is then needed to continue.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalFileWriter implements IFileStreamController {
    private SftpFileTransfer mSftpFileTransfer;
    private IWriteFileCallback mWriteCallback;
    private FileOutputStream mFileOutputStream;
    private boolean mIsSuspended = false;

    public LocalFileWriter(String fullName, SftpFileTransfer sftpFileTransfer, IWriteFileCallback writeCallback) {
        this.mWriteCallback = writeCallback;
        this.mSftpFileTransfer = sftpFileTransfer;
        File file = new File(fullName);
        try {
            file.createNewFile();
            // Opened without append, so an existing file at this path is truncated.
            mFileOutputStream = new FileOutputStream(file, false);
        } catch (IOException e) {
            writeCallback.onError(2);
        }
    }

    private void writePartsToFile() {
        // One part per pass, so a long queue does not deepen the stack.
        boolean writeNext = true;
        while (writeNext && !mIsSuspended) {
            writeNext = false;
            // Size and poll are separate calls on the shared queue; if poll returns null despite a
            // non-zero size, that is handled like an empty queue.
            if (mSftpFileTransfer.getPartsQueue().size() != 0) {
                FilePart currentPart = mSftpFileTransfer.getPartsQueue().poll();
                if (currentPart != null) {
                    try {
                        byte[] data = currentPart.getData();
                        mFileOutputStream.write(data);
                        mSftpFileTransfer.setTransferProgress(data.length);
                        // The last part closes the stream before onSuccess, so the file is
                        // complete when the callback runs.
                        if (currentPart.isLastPart()) {
                            mFileOutputStream.close();
                            mWriteCallback.onSuccess();
                        } else {
                            writeNext = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        closeStream();
                        mWriteCallback.onError(2);
                    }
                } else {
                    if (mSftpFileTransfer.isEndOfFile()) {
                        mWriteCallback.onSuccess();
                    } else {
                        // Tells the transfer that the writer has stopped for lack of data.
                        mSftpFileTransfer.setWaitingOfReader(true);
                        mSftpFileTransfer.setWriting(false);
                    }
                }
            } else {
                if (mSftpFileTransfer.isEndOfFile()) {
                    mWriteCallback.onSuccess();
                } else {
                    mSftpFileTransfer.setWaitingOfReader(true);
                    mSftpFileTransfer.setWriting(false);
                }
            }
        }
    }

    @Override
    public void start() {
        Timber.d("--- start()");
        mIsSuspended = false;
        writePartsToFile();
    }

    @Override
    public void suspend() {
        Timber.d("--- suspend()");
        mIsSuspended = true;
    }

    @Override
    public void close() {
        Timber.d("--- close()");
        closeStream();
        mWriteCallback.onClose();
    }

    /**
     * Releases nothing; the stream is closed only by close, by a write error, or after the last
     * part is written.
     */
    @Override
    public void dispose() {
        Timber.d("--- dispose()");
    }

    private void closeStream() {
        if (mFileOutputStream == null) {
            return;
        }
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
