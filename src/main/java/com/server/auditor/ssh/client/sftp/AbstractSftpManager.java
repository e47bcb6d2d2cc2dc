/*
 * Base class for file managers. It declares the abstract operations subclasses must implement (cd,
 * ls, rm, putPath, changeMode, mkDir, rename, size calculation) and gives S3-only features
 * defaults: bucket name null, storage-class methods that do nothing. It also keeps the current
 * path and a back/forward history. mHistroryPaths holds visited paths and mIdxHistory the current
 * position; cdBackward and cdForward move the index and then pass that entry to the subclass's
 * cdWithoutHistory. This class only reads the history list and never adds to it.
 */
package com.server.auditor.ssh.client.sftp;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс является родительский для различных реализаций менеджеров, поэтому данный функционал является
 * необходимым и не всегда должен относиться к sftp в классическом понимании
 */
public abstract class AbstractSftpManager {

    public interface StorageClassCallback {
        void onStorageClass(StorageClass storageClass);
        void onDone();
    }

    public boolean isLegacy(){
        return true;
    }

    public boolean isS3Manager() {
        return false;
    }

    public abstract long getId();

    /**
     * Смена текущей директории
     *
     * @param newDir (directory) - новая директория, в которую нужно сделать переход
     */
    public abstract void cd(String newDir);

    public abstract void ls();

    public abstract void ls(FileSortType sortType);

    public abstract void rm(FileModel file);

    public abstract void rm(List<FileModel> files);

    /**
     * Метод для вызова размера выбранных объектов.
     */
    public abstract void calculateSizeChoosen(String sourcePath, List<FileModel> files, OnSftpCalcSizeListener listener);

    /**
     * Passes a null TerminalSession; what null means is left to the subclass.
     */
    public boolean putPath(String destination) {
        return putPath(destination, null);
    }

    public abstract boolean putPath(String destination, TerminalSession session);

    public abstract void changeMode(String name, int mode);

    public abstract void mkDir(String s);

    public abstract void rename(String currentName, String newName);

    /**
     * Устанавливает реальный путь для текущей директории
     */
    public void setCurrentPath(String path) {
        // Sets the path directly and leaves the history list and index untouched.
        mCurrentPath = path;
    }

    public abstract void getRealCurrentPath();

    public void requestHomePath() {

    }

    public String getBucketName() {
        return null;
    }

    /**
     * Does nothing by default, so the callback is never invoked unless a subclass overrides this.
     */
    public void getStorageClass(String path, final StorageClassCallback callback) {

    }

    public void changeStorageClass(String path, StorageClass storageClass, final StorageClassCallback callback) {

    }

    public abstract Connection getSshConnection();

    public abstract TerminalSession getTerminalSession();

    public abstract void getChannelPath();

    public String mCurrentPath;
    protected SftpSessionActionListener mOnSfptSessionActionListener;
    protected OnSftpCalcSizeListener mOnSftpCalcSizeListener;
    protected FileSortType mSortType;
    /**
     * Valid positions for mIdxHistory are 0 to size-1, with the index pointing at the current
     * entry.
     */
    protected final List<String> mHistroryPaths = new ArrayList<>();
    protected int mIdxHistory = 0;

    public boolean hasBackwardHistory() {
        // The size check keeps this false for an empty list.
        return mIdxHistory > 0 && mHistroryPaths.size() > 0;
    }

    /**
     * With an empty list size-1 is -1, so this is false even at index 0.
     */
    public boolean hasForwardHistory() { return mIdxHistory < mHistroryPaths.size() - 1; }

    /**
     * Check hasBackwardHistory first: from index 0 the decrement gives -1 and get throws. The
     * clamp only pulls an index past the end back: index 5 with 3 entries becomes 4, then 2.
     */
    public void cdBackward() {
        mIdxHistory--;
        if (mIdxHistory >= mHistroryPaths.size()) {
            mIdxHistory = mHistroryPaths.size() - 1;
        }
        cdWithoutHistory(mHistroryPaths.get(mIdxHistory));
    }

    public void cdForward() {
        // No bounds check, so call only when hasForwardHistory is true or get throws
        // IndexOutOfBoundsException.
        mIdxHistory++;
        cdWithoutHistory(mHistroryPaths.get(mIdxHistory));
    }

    /**
     * Called by cdBackward and cdForward after the index has moved; the path it receives is
     * already in the history list.
     */
    protected abstract void cdWithoutHistory(String where);

    public void setSftpActionListener(SftpSessionActionListener listener) {
        mOnSfptSessionActionListener = listener;
    }

}
