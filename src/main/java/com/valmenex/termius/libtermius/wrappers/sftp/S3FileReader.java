/*
 * Reads an S3 object for a transfer by downloading it whole into a temporary local file, then
 * splitting that file into parts of up to 64 KB for the shared SftpFileTransfer. start begins the
 * download through the SDK's TransferUtility. The transfer listener reports progress as bytes
 * arrive and, once the download completes, reads the temp file and adds all its parts to the
 * transfer in one call. Download errors go to the read callback; close only reports onClose, and
 * suspend and dispose do nothing beyond logging.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import android.os.Environment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.server.auditor.ssh.client.app.TermiusApplication;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class S3FileReader implements IFileStreamController {
    /**
     * Temp files go in a fixed folder under external storage and are named after the last segment
     * of the source path.
     */
    private static final String SA_TEMP_FOLDER_NAME = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/Server_Auditor_Temp";

    /**
     * Collects every part, so all of them can be handed over together at the end of
     * convertFileToParts.
     */
    private List<FilePart> mBufferOfParts = new ArrayList<>();
    private IReadFileCallback mReadCallback;
    private SftpFileTransfer mSftpFileTransfer;
    private Bucket mBucket;
    private AmazonS3Client mAmazonS3Client;
    private String mSourcePath;
    private File mTempFile;

    public S3FileReader(AmazonS3Client s3Client, Bucket bucket, String sourcePath, String fullSavePath, SftpFileTransfer sftpFileTransfer, IReadFileCallback readCallback) {
        this.mReadCallback = readCallback;
        this.mSftpFileTransfer = sftpFileTransfer;
        mBucket = bucket;
        mAmazonS3Client = s3Client;
        mSourcePath = sourcePath;
        final String localFileName = getFileNameFromSourcePath(mSourcePath);
        Timber.d("--- Creating temporary file %s", SA_TEMP_FOLDER_NAME + File.separator + localFileName);
        mTempFile = new File(SA_TEMP_FOLDER_NAME + File.separator + localFileName);
    }

    private void convertFileToParts(FileInputStream fis) {
        //Value in bytes, equals 64 KB
        final int PART_SIZE = 65536;
        int readResult;
        try {
            // One part per pass, so a large object does not deepen the stack.
            boolean isLastPart = false;
            while (!isLastPart) {
                byte[] data = new byte[PART_SIZE];
                readResult = fis.read(data);
                // Trim the buffer to the bytes actually read
                if (readResult < data.length) {
                    // A read of -1 at end of stream is clamped to 0, giving an empty part; for
                    // example, a 150000-byte file becomes parts of 65536, 65536 and 18928 bytes.
                    data = Arrays.copyOf(data, Math.max(readResult, 0));
                }
                isLastPart = fis.available() == 0;
                FilePart filePart = new FilePart(data, isLastPart);
                mBufferOfParts.add(filePart);
            }
            // No part reaches the transfer until the whole temp file has been split.
            mSftpFileTransfer.addAllParts(mBufferOfParts);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fis.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
        }
    }

    private String getFileNameFromSourcePath(String srcPath) {
        // Takes the text after the last slash, so "/docs/report.pdf" gives "report.pdf"; split
        // drops trailing empty strings, so "/docs/" gives "docs".
        String[] splitPathToFolders = srcPath.split("/");
        return splitPathToFolders[splitPathToFolders.length - 1];
    }

    private void startFileReading() {
        String path = mSourcePath;
        // Leading slashes are stripped to form the object key, so "//docs/a.txt" becomes
        // "docs/a.txt".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        TransferUtility transferUtility = TransferUtility
                .builder()
                .s3Client(mAmazonS3Client)
                .context(TermiusApplication.getAppContext())
                .build();
        // Downloads into the temp file; the returned observer is this class's only source of
        // progress, completion and errors.
        TransferObserver transferObserver = transferUtility.download(mBucket.getName(), path, mTempFile);
        transferObserver.setTransferListener(new TransferListener() {
            long lastBytes = 0;

            @Override
            public void onStateChanged(int id, TransferState state) {
                switch (state) {
                    // Only COMPLETED is acted on, and other states are just logged; the temp file
                    // is opened here, and convertFileToParts closes it.
                    case COMPLETED:
                        Timber.d("--- Transferring was completed");
                        try {
                            FileInputStream fis = new FileInputStream(mTempFile);
                            convertFileToParts(fis);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                Timber.d("--- State changed: %s", state.name());
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Reports half of the bytes received since the previous call, truncated to a whole
                // number: going from 1000 to 3001 bytes reports 1000.
                long currentBytesForProgressBar = (long) ((bytesCurrent - lastBytes) * 0.5);
                lastBytes = bytesCurrent;
                // Progress is passed on only for directions 4 and 5, both handled the same way;
                // for any other direction it is dropped, though lastBytes still advances.
                if (mSftpFileTransfer.getDirection() == 4) {
                    mSftpFileTransfer.setTransferProgress(currentBytesForProgressBar);
                } else if (mSftpFileTransfer.getDirection() == 5) {
                    mSftpFileTransfer.setTransferProgress(currentBytesForProgressBar);
                }
                Timber.d("--- Transferring progress changed id: %s\tbytesCurrent: %s\tbytesTotal: %s", id, bytesCurrent, bytesTotal);
            }

            @Override
            public void onError(int id, Exception ex) {
                // A failed download fails the transfer with the readers' I/O error code 2.
                Timber.d("--- Transferring error: %s", ex.getMessage());
                mReadCallback.onError(2);
            }
        });
    }

    @Override
    public void start() {
        Timber.d("--- start()");
        startFileReading();
    }

    @Override
    public void suspend() {
        // The download keeps running, because suspend only logs.
        Timber.d("--- suspend()");
    }

    @Override
    public void close() {
        Timber.d("--- close()");
        mReadCallback.onClose();
    }

    @Override
    public void dispose() {
        Timber.d("--- dispose()");
    }
}
