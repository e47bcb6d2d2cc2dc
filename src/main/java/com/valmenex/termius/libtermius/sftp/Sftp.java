package com.valmenex.termius.libtermius.sftp;

/**
 * Java handle to an open SFTP channel, handed to SshClient.ISftpOptions.onReady. Requests run one
 * at a time, in call order, on one native worker thread, and each calls exactly one of its
 * callback's result methods there. Error codes are SFTP status codes (2 no such file, 3
 * permission denied, 4 failure, ...). listDir and realPath receive paths in which '\', '?' and
 * '*' are escaped with a backslash; the escaping is undone before use.
 */
public final class Sftp {

    /**
     * Pointer to the native SFTP object.
     */
    private long mObj = 0;

    /**
     * Created by the native side once the SFTP subsystem is up.
     */
    public Sftp(long obj) {
        mObj = obj;
    }

    /**
     * Lists a directory, "." and ".." included.
     */
    public native void listDir(String path, IListDirCallback callback);

    /**
     * Resolves a path to its canonical absolute form; "" gives the home directory.
     */
    public native void realPath(String path, IReadLinkCallback callback);

    /**
     * Reads the attributes of a path, following symlinks.
     */
    public native void stat(String path, IStatCallback callback);

    /**
     * Creates a directory, then sets its permission bits to mode (e.g. 511 = 0777).
     */
    public native void makeDir(String path, int mode, IGeneralCallback callback);

    /**
     * Sets the permission bits of a path.
     */
    public native void chmod(String path, int mode, IGeneralCallback callback);

    public native void rename(String oldPath, String newPath, IGeneralCallback callback);

    public native void removeFile(String path, IGeneralCallback callback);

    /**
     * Removes an empty directory.
     */
    public native void removeDir(String path, IGeneralCallback callback);

    /**
     * Returns at once a controller for reading the file. start() opens the file if needed and
     * sends parts of 65536 bytes to onFilePart, the last one flagged (an empty file gives one
     * empty last part); suspend() stops after the current part, and a later start() goes on from
     * the same offset. close() closes the file and calls onClose(). Failures go to onError.
     */
    public native IFileStreamController getFileReader(String path, IReadFileCallback callback);

    /**
     * Returns at once a controller for writing the file, opened with write, create and truncate
     * and permission bits mode. Each start() takes parts from callback.pollPart() and writes them
     * in order until it returns null, then waits for the next start(). After writing the last part
     * it calls onSuccess(). close() closes the file and calls onClose(). Failures go to onError.
     */
    public native IFileStreamController getFileWriter(String path, int mode, IWriteFileCallback callback);

    /**
     * Closes the channel and frees everything. Pending requests get no answer. Later calls do
     * nothing.
     */
    public native void dispose();
}
