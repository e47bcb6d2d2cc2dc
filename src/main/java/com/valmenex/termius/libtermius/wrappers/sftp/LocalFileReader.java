/*
 * Reads a local file in parts of up to 64 KB and passes each one to the read callback as a
 * FilePart, marking as last the part after which nothing remains. start reads parts in a loop
 * until the last part, or until suspend has set the pause flag, and a later start resumes from the
 * stream's current position. close releases the stream and reports onClose, while dispose only
 * releases the stream.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocalFileReader implements IFileStreamController {

    //Value in bytes, equals 64 KB
    private final int PART_SIZE = 65536;
    private SftpFileTransfer mSftpFileTransfer;
    private IReadFileCallback mReadCallback;
    private FileInputStream mFileInputStream;
    private boolean mIsPaused = false;
    private File file;

    public LocalFileReader(String sourcePath, SftpFileTransfer sftpFileTransfer, IReadFileCallback readCallback) {
        this.mReadCallback = readCallback;
        this.mSftpFileTransfer = sftpFileTransfer;
        file = new File(sourcePath);
        try {
            Timber.d("--- File info: name = %s\tlength = %s bytes\tis_exist = %s", file.getName(), file.length(), file.exists());
            // A missing source file is created empty instead of failing, so it is read as a single
            // empty last part.
            if (!file.exists()) {
                file.createNewFile();
            }
            mFileInputStream = new FileInputStream(file);
        } catch (IOException e) {
            readCallback.onError(2);
        }
    }

    private void readFile() {
        // One part per pass, so a long file does not deepen the stack.
        boolean readNext = true;
        while (readNext) {
            readNext = false;
            try {
                byte[] data;
                // Each part is sized to what remains: for a 150000-byte file the parts are 65536,
                // 65536 and 18928 bytes, and an empty file yields one zero-length part.
                if (mFileInputStream.available() < PART_SIZE) {
                    data = new byte[mFileInputStream.available()];
                } else {
                    data = new byte[PART_SIZE];
                }
                int readResult = mFileInputStream.read(data);
                // The last-part flag comes from available() after the read, so a file whose size
                // is an exact multiple of 64 KB ends on a full part, not on an extra empty one.
                final boolean isLastPart = mFileInputStream.available() == 0;
                Timber.d("--- readFile(): Parts as bytes array size = %s\tread result = %s\tavailable = %s", data.length, readResult, mFileInputStream.available());
                FilePart filePart = new FilePart(data, isLastPart);
                mReadCallback.onFilePart(filePart);
                // The pause flag is checked only after a part has been handed over, so suspend
                // takes effect after the part currently being delivered.
                if (!isLastPart && !mIsPaused) {
                    readNext = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mReadCallback.onError(2);
            }
        }
    }

    private void closeStream() {
        if (mFileInputStream == null) {
            return;
        }
        try {
            mFileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        Timber.d("--- start()");
        mIsPaused = false;
        readFile();
    }

    @Override
    public void suspend() {
        Timber.d("--- suspend()");
        mIsPaused = true;
    }

    @Override
    public void close() {
        Timber.d("--- close()");
        closeStream();
        mReadCallback.onClose();
    }

    @Override
    public void dispose() {
        Timber.d("--- dispose()");
        closeStream();
    }
}
