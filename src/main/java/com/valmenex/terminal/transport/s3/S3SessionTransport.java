/*
 * Presents an S3 bucket as a browsable file system session: every listing downloads all object
 * summaries of the bucket on one background worker thread, rebuilds an in-memory tree of keys, and
 * turns the children of the requested prefix into ls-style FileModel entries. Paths arrive with a
 * leading slash and are stripped to bucket keys, with folders held as keys ending in a slash. Size
 * queries, storage class lookups and recursive expansion for delete or download read only that
 * cached tree, so they reflect the last completed listing. Mutating calls (mkdir, remove, rename,
 * storage class changes) run on the same worker thread and report through the listener.
 */
package com.valmenex.terminal.transport.s3;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.terminal.transport.stub.files.FileUtils;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpFileTransfer;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.CalculateSizeCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.LsCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.S3ParseCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.ScanFolderCallback;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager.StorageClassCallback;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;

import logging.core.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class S3SessionTransport extends FileSystemSessionTransport implements S3ParseCallback {
    /**
     * Kept with exactly one leading slash by changePath; other methods strip it to form bucket
     * keys.
     */
    private String currentPath = "/";
    private AmazonS3Client s3Client;
    private Bucket bucket;
    /**
     * Resolved from the bucket location on the first listing; while null, fetchBucketListing first
     * points the client at the default region to ask for it.
     */
    private String bucketRegion = null;
    /**
     * Network calls are posted to this handler, so they run one at a time, in posting order, on
     * the worker thread started in the constructor.
     */
    private Handler workerHandler;
    private HandlerThread workerThread;
    /**
     * Reset to zero by changePath and incremented by listPath before it is tested, so the test
     * there is true on every call.
     */
    private int listCount = 0;
    private FileSortType lastListType;
    /**
     * Replaced as a whole rather than mutated; volatile so a tree built on the worker thread is
     * seen by callers reading it from other threads.
     */
    private volatile S3ObjectTree objectCache = new S3ObjectTree();
    private SftpFileTransfer fileTransfer;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());

    public S3SessionTransport(AmazonS3Client client, Bucket bucket) {
        // Listing dates are printed in UTC, independent of the device time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.s3Client = client;
        this.bucket = bucket;
        workerThread = new HandlerThread("s3Thread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void requestHomePath(OnLibTermiusSftpSessionActionListener listener) {

        // The bucket root is always reported as the home directory.
        listener.onGetHomePathRequestFinished("/");
    }

    @Override
    public void changePath(String path, OnLibTermiusSftpSessionActionListener listener) {
        // Any number of leading slashes collapse to exactly one, so "//a" and "a" both become
        // "/a".
        while (path.startsWith("/"))
            path = path.substring(1);

        path = "/" + path;

        // A trailing ".." drops the last two segments: "/a/b/.." splits into ["", "a", "b", ".."],
        // the loop keeps indices 0 and 1, skips the empty one and gives "/a"; "/a/.." gives "/".
        // Only a final ".." is handled this way.
        if (path.endsWith("..")) {
            String[] segments = path.split("/");
            if (segments.length != 0) {
                path = "/";
                for(int i = 0; i < segments.length - 2; i++){
                    if(!TextUtils.isEmpty(segments[i])) {
                        path += segments[i];
                        // Index segments.length - 3 is the last kept segment, so no slash is
                        // appended after it.
                        if(i != segments.length - 3) {
                            path += "/";
                        }
                    }

                }
            }
        }
        currentPath = path;
        // Entering a directory restarts the listing counter.
        listCount = 0;
        listener.onGetPathRequestFinished(currentPath);

    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public void cancelTransferring() {

    }

    @Override
    public List<FileModel> prepareListFilesForUpload(String remotePath, List<FileModel> filesToUpload) {

        return FileUtils.expandDirectories(remotePath, filesToUpload);
    }

    @Override
    public TransportLogger getLogger() {
        return new TransportLogger();
    }

    @Override
    public boolean isConnected() {
        // Reports connected unconditionally; no connection state is tracked.
        return true;
    }

    @Override
    public void connect() throws Exception {
        // Only empties the key tree; nothing is fetched until the first listPath.
        reloadCache();


    }

    @Override
    public void disconnect() throws Exception {
        // HandlerThread.quit discards messages still queued, so worker tasks posted but not yet
        // started are dropped without running.
        workerThread.quit();
        if (s3Client != null) {
            s3Client.shutdown();
        }
    }

    @Override
    public void listPath(FileSortType sortType, List<FileModel> files,
                         String params, OnLibTermiusSftpSessionActionListener listener) {
        lastListType = sortType;
        listCount++;
        try {
            // Because listCount is at least one after the increment, each call refetches the whole
            // bucket.
            if (objectCache == null || objectCache.isEmpty() || listCount >= 1) {
                fetchBucketListing(this, sortType, files,
                        params, listener);
            }
        } catch (AmazonS3Exception e) {
            // Failures inside the posted worker task are reported there; this catch only sees
            // exceptions thrown before the task is posted.
            listener.onError(-1);
        }

    }

    @Override
    public void getPutSizeFileModels(String fromPath, List<FileModel> files) {
        FileUtils.totalSize(fromPath, files);
    }

    @Override
    public void changeMode(String path, int mode, OnLibTermiusSftpSessionActionListener listener) {

    }

    @Override
    public void getGetSizeFileModels(boolean shouldNotify, String everyGetReason, List<FileModel> files,
                                     OnLibTermiusSftpSessionActionListener listener) {
        // One-element array so the lambda can accumulate into it.
        final long[] size = {0};

        // Each directory is expanded through the cached tree so the files below it are added;
        // directories found during expansion count as zero, while the given entries count at
        // whatever size their FileModel already carries.
        calculateSizes(files, (onLsResult) -> {

            for (FileModel fileModel : onLsResult) {
                size[0] += fileModel.getSize();
            }

            // Fires once, after the deepest level of folders has been scanned.
            listener.onRequestSizeExecuted(shouldNotify, everyGetReason, size[0]);
        });
    }

    @Override
    public void changeStorageClass(String path, StorageClass storageClass, StorageClassCallback callback) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Keys never start with a slash, so the path is stripped before lookup.
                String actualPath = path;
                while (actualPath.startsWith("/"))
                    actualPath = actualPath.substring(1);

                S3ObjectNode targetNode = objectCache.getRoot().find(actualPath);
                // Objects absent from the last listing are skipped and the callback is not invoked
                // at all.
                if (targetNode != null) {
                    s3Client.changeObjectStorageClass(bucket.getName(), actualPath, storageClass);
                    callback.onStorageClass(storageClass);
                }
            }
        });
    }

    @Override
    public void fetchStorageClass(String path, StorageClassCallback callback) {
        while (path.startsWith("/"))
            path = path.substring(1);
        // Answered synchronously from the cache, without a network call.
        S3ObjectNode targetNode = objectCache.getRoot().find(path);
        // Nodes without a summary or without a storage class end in onDone instead of a storage
        // class.
        if (targetNode != null && targetNode.getSummary() != null
                && targetNode.getSummary().getStorageClass() != null) {
            callback.onStorageClass(StorageClass.fromValue(targetNode.getSummary().getStorageClass()));
        } else {
            callback.onDone();
        }
    }

    @Override
    public void makeDirectory(String path, OnLibTermiusSftpSessionActionListener listener) {
        while (path.startsWith("/"))
            path = path.substring(1);
        final String key;
        // S3 has no directories; a folder is a zero-length object whose key ends in a slash, e.g.
        // "/docs" becomes key "docs/".
        if (!path.endsWith("/")) {
            key = path + "/";
        } else {
            key = path;
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PutObjectResult result = s3Client.putObject(bucket.getName(), key, "");
                    if (result != null) {
                        // An empty message signals success to the listener; any other string is
                        // the error text.
                        listener.onMkDirRequestFinished("");
                    } else {
                        listener.onMkDirRequestFinished("Error during directory creation");
                    }
                } catch (Exception e) {
                    listener.onMkDirRequestFinished(e.getMessage());
                }
            }
        });
    }

    @Override
    public void remove(String path, boolean isDirectory, OnLibTermiusSftpSessionActionListener listener) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                String actualPath = path;
                while (actualPath.startsWith("/"))
                    actualPath = actualPath.substring(1);
                try {
                // A file is one key; for a directory only its marker key "name/" is deleted, and
                // objects stored under that prefix are not touched here.
                if (!isDirectory) {
                    s3Client.deleteObject(bucket.getName(), actualPath);
                    listener.onRmRequestFinished("", "");
                } else {
                    if (!actualPath.endsWith("/")) {
                        actualPath = actualPath + "/";
                    }
                    s3Client.deleteObject(bucket.getName(), actualPath);
                    listener.onRmDirRequestFinished("", "", view -> {
                    });
                }
                } catch (Exception e) {
                    // The error carries the normalised key, which for a directory includes the
                    // trailing slash added above.
                    if (isDirectory) {
                        listener.onRmDirRequestFinished("Error: " + e.getMessage(), actualPath, view -> {
                        });
                    } else {
                        listener.onRmRequestFinished("Error: " + e.getMessage(), actualPath);
                    }
                }
            }
        });
    }

    @Override
    public void rename(String oldPath, String newPath, OnLibTermiusSftpSessionActionListener listener) {
        // Held in one-element arrays so the anonymous Runnable can strip the slashes in place on
        // the worker thread.
        String from[] = {oldPath};
        String to[] = {newPath};
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                while (from[0].startsWith("/"))
                    from[0] = from[0].substring(1);

                while (to[0].startsWith("/"))
                    to[0] = to[0].substring(1);


                CopyObjectResult copyObjectResult = null;
                try {
                    // S3 has no rename, so this is a server-side copy to the new key followed by
                    // deleting the old key; the delete runs only after the copy succeeds.
                    copyObjectResult = s3Client.copyObject(bucket.getName(), from[0], bucket.getName(), to[0]);
                } catch (AmazonS3Exception e) {
                    // NoSuchKey means the source key does not exist as an object, which is
                    // reported as an unsupported operation.
                    if (TextUtils.equals("NoSuchKey", e.getErrorCode())) {
                        listener.onRenameRequestFinished("Sorry, this operation does't support");
                    } else {
                        listener.onRenameRequestFinished("Error during rename");
                    }
                } catch (Exception e) {
                    listener.onRenameRequestFinished("Error during rename");
                }
                // A null result means the copy failed and an error was already reported, so the
                // source is left in place.
                if (copyObjectResult != null) {
                    try {
                        s3Client.deleteObject(bucket.getName(), from[0]);
                        listener.onRenameRequestFinished("");
                    } catch (Exception e) {
                        listener.onRenameRequestFinished(e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void transferFile(int typeTransfer, String fromPath, String currentPath, String toPath, boolean isAutoExit,
                             boolean isDirectory, SftpManager sftpManagerFrom,
                             SftpManager sftpManagerTo, SftpConnectionListener connectionListener,
                             OnLibTermiusSftpSessionActionListener listener) {
        Logger.debug("--- TransferFile S3");

        // Types 2, 3 and 4 are the cases with no target manager, so toPath is treated as a local
        // path.
        int resolvedType = resolveTransferType(sftpManagerFrom, sftpManagerTo, typeTransfer);
        if (isDirectory) {
            switch (resolvedType) {
                case 2:
                case 3:
                case 4:
                    // A local directory is created with java.io.File, and success is reported
                    // whatever mkdir returns.
                    new File(toPath).mkdir();
                    listener.onFileTransferred(resolvedType, isAutoExit);
                    break;
                case 0:
                case 1:
                case 5:
                case 6:
                case 7:
                case 8:
                    // For remote or S3 targets the folder is created by the target session under
                    // its current directory, e.g. target path "/home" and currentPath "pics" give
                    // "/home/pics".
                    final String newToPath = String.format("%s/%s", sftpManagerTo.getFileSystemSession().getCurrentPath(), currentPath);
                    sftpManagerTo.getFileSystemSession().transferDirectory(resolvedType, isAutoExit, newToPath, listener);
                    break;
                default:
                    break;
            }
        } else {

             // Each file gets a new SftpFileTransfer that receives this client and bucket; the
             // field keeps only the latest one.
             fileTransfer = new SftpFileTransfer(resolvedType, fromPath, currentPath, toPath, isAutoExit, sftpManagerFrom,
                    sftpManagerTo, connectionListener, listener,s3Client,bucket);

            fileTransfer.startTransfer();
        }
    }

    @Override
    public void transferDirectory(int typeTransfer, boolean isAutoExit, String toPath, OnLibTermiusSftpSessionActionListener listener) {
        final String newPath;
        // Folder marker key: a trailing slash is ensured and leading slashes stripped, e.g.
        // "/backup/pics" becomes "backup/pics/".
        if (!toPath.endsWith("/")) {
            newPath = toPath + "/";
        } else {
            newPath = toPath;
        }
        final String actualPath;
        String path = newPath;
        while (path.startsWith("/"))
            path = path.substring(1);
        actualPath = path;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                s3Client.putObject(bucket.getName(), actualPath, "");
                // Completion is reported once the marker object has been written.
                listener.onFileTransferred(typeTransfer, isAutoExit);
            }
        });
    }

    @Override
    public void prepareListForDeleteAndGet(boolean shouldNotify, boolean isRmDirAction, String everyGetRequestID,
                                           List<FileModel> files, OnLibTermiusSftpSessionActionListener listener) {
        List<FileModel> expandedFiles = new ArrayList<>();
        // The callback runs once the whole tree below every given folder is added, so
        // expandedFiles holds the given entries first, then each deeper level in turn.
        scanFolders(expandedFiles, files, () -> listener.onFilesListPrepared(shouldNotify,
                isRmDirAction,
                everyGetRequestID,
                expandedFiles));
    }

    @Override
    public IFileStreamController getFileWriter(String path, int mode, IWriteFileCallback fileCallback) {
        return null;
    }

    @Override
    public IFileStreamController getFileReader(String path, IReadFileCallback fileCallback) {
        return null;
    }

    @Override
    public AmazonS3Client getS3Client() {
        return s3Client;
    }

    @Override
    public Bucket getS3Bucket() {

        return bucket;
    }

    // Maps the kinds of the source and target managers (none, remote, S3) to a transfer type code.
    private int resolveTransferType(SftpManager sftpManagerFrom, SftpManager sftpManagerTo, int typeTransfer) {
        int resolvedType;
        // Codes: neither side 3; only a target, 7 if S3 else 0; only a source, 4 if S3 else 2;
        // both sides, 6 for S3 to S3, 5 for S3 to other, 8 for other to S3, 1 otherwise.
        if (sftpManagerFrom == null && sftpManagerTo == null) {
            resolvedType = 3;
        } else if (sftpManagerFrom == null && sftpManagerTo != null) {
            if (sftpManagerTo.isS3Manager()) {
                resolvedType = 7;
            } else {
                resolvedType = 0;
            }
        } else if (sftpManagerFrom != null && sftpManagerTo == null) {
            if (sftpManagerFrom.isS3Manager()) {
                resolvedType = 4;
            } else {
                resolvedType = 2;
            }
        } else if (sftpManagerFrom != null) {
            if (sftpManagerFrom.isS3Manager() && sftpManagerTo.isS3Manager()) {
                resolvedType = 6;
            } else if (sftpManagerFrom.isS3Manager() && !sftpManagerTo.isS3Manager()) {
                resolvedType = 5;
            } else if (!sftpManagerFrom.isS3Manager() && sftpManagerTo.isS3Manager()) {
                resolvedType = 8;
            } else {
                resolvedType = 1;
            }
        } else {
            resolvedType = typeTransfer;
        }
        return resolvedType;
    }

    /**
     * Builds an ls-style detail line of storage class, entry count, two placeholder dashes, total
     * size and date; a STANDARD file of 1024 bytes gives "standard 1  -  -   1024  " followed by
     * the date in MMM dd yyyy form.
     */
    private String formatEntry(S3ObjectNode node) {
        StringBuilder entryBuilder = new StringBuilder();
        S3ObjectSummary summary = node.getSummary();
        if (summary != null && !node.isDirectory()) {
            // Storage class is lower-cased with spaces turned into underscores; directories and
            // nodes without a summary show "-".
            entryBuilder.append(summary.getStorageClass().replace(" ", "_").toLowerCase());
        } else {
            entryBuilder.append('-');
        }
        int childrenCount = node.getChildren().size();
        // A file has no children but is shown with a count of one, like a link count.
        if (childrenCount == 0 && !node.isDirectory())
            childrenCount = 1;
        entryBuilder.append(' ');
        entryBuilder.append(childrenCount);
        entryBuilder.append(' ');
        entryBuilder.append(' ');
        entryBuilder.append('-');
        entryBuilder.append(' ');
        entryBuilder.append(' ');
        entryBuilder.append('-');
        entryBuilder.append(' ');
        entryBuilder.append(' ');
        entryBuilder.append(' ');
        entryBuilder.append(node.getTotalSize());
        if (summary != null) {
            entryBuilder.append(' ');
            entryBuilder.append(' ');
            entryBuilder.append(formatDate(summary.getLastModified()));
        } else {
            // Without a summary the node's own date is used, and "? ? ?" fills the three date
            // columns when that is missing too.
            Date lastModified = node.getLastModified();
            if (lastModified == null) {
                entryBuilder.append(' ');
                entryBuilder.append(' ');
                entryBuilder.append("? ? ?");
            } else {
                entryBuilder.append(' ');
                entryBuilder.append(' ');
                entryBuilder.append(formatDate(lastModified));
            }
        }
        return entryBuilder.toString();
    }

    private String formatDate(Date date) {
        // SimpleDateFormat is not thread-safe, and it is used from both the worker thread and
        // caller threads.
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    private void clearCache() {

        objectCache = new S3ObjectTree();

    }

    private void listEntries(FileModel folderModel, LsCallback lsCallback) {
        List<FileModel> onLsResult = new ArrayList<>();
        String actualPath = currentPath;
        if (actualPath.startsWith("/"))
            actualPath = actualPath.substring(1);

        // The key is "<current>/<folder>/", e.g. currentPath "/a" and folder "b" give "a/b/"; at
        // the root it is just "b/". File.separator is "/" on Android.
        S3ObjectNode targetObject = objectCache.getRoot().find(
                (TextUtils.isEmpty(actualPath) ? "" : actualPath + File.separator)
                + folderModel.getName() + File.separator);
        if (targetObject != null) {
            List<S3ObjectNode> entries = targetObject.getChildren();
            for (S3ObjectNode listEntry : entries) {
                // Child names keep the folder prefix, e.g. "b/c.txt", so a later lookup of a
                // nested folder still resolves from currentPath; directories report size 0.
                FileModel fileModel = new FileModel(
                        folderModel.getName()
                                + "/" + listEntry.getName(),
                        formatEntry(listEntry),
                        listEntry.isDirectory() ? 0 : listEntry.getTotalSize(),
                        listEntry.isDirectory(),
                        0
                );

                onLsResult.add(fileModel);
            }
        }
        // Always reports success, synchronously, with an empty list when the folder is not in the
        // cache.
        lsCallback.lsFinishedSuccess(onLsResult);
    }

    private void fetchBucketListing(final S3ParseCallback callback, final FileSortType sortType,
                                    final List<FileModel> files, final String params, final OnLibTermiusSftpSessionActionListener listener) {
        // On the first listing the client is pointed at the default region only to ask where the
        // bucket lives; the answer then fixes bucketRegion for later calls.
        if (bucketRegion == null) {
            s3Client.setRegion(com.amazonaws.regions.Region.getRegion(Regions.DEFAULT_REGION));
            com.server.auditor.ssh.client.sftp.aws.S3Endpoint.apply(s3Client);
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                    // The bucket location is mapped to a region name, and the endpoint is
                    // reapplied after the region changes.
                    bucketRegion = com.server.auditor.ssh.client.sftp.aws.S3Endpoint.regionOf(s3Client.getBucketLocation(bucket.getName()));
                    s3Client.setRegion(com.amazonaws.regions.Region.getRegion(Regions.fromName(bucketRegion)));
                    com.server.auditor.ssh.client.sftp.aws.S3Endpoint.apply(s3Client);
                    ObjectListing objectListing = s3Client.listObjects(bucket.getName());
                    List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>(objectListing.getObjectSummaries());
                    // A listing returns one page; the loop requests further pages until one is not
                    // truncated, so summaries holds every key in the bucket.
                    while (objectListing.isTruncated()) {
                        objectListing = s3Client.listNextBatchOfObjects(objectListing);
                        summaries.addAll(objectListing.getObjectSummaries());
                    }
                    parseObjectSummaries(summaries, callback, sortType, files, params, listener);
                    } catch (Exception e) {
                        // Any failure here, including the region lookup, is reported as error code
                        // -1.
                        listener.onError(-1);
                    }
                }
            });
        } else {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                    // Later listings skip the location query and reuse the region found the first
                    // time.
                    s3Client.setRegion(com.amazonaws.regions.Region.getRegion(Regions.fromName(bucketRegion)));
                    com.server.auditor.ssh.client.sftp.aws.S3Endpoint.apply(s3Client);
                    ObjectListing objectListing = s3Client.listObjects(bucket.getName());
                    List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>(objectListing.getObjectSummaries());
                    while (objectListing.isTruncated()) {
                        objectListing = s3Client.listNextBatchOfObjects(objectListing);
                        summaries.addAll(objectListing.getObjectSummaries());
                    }
                    parseObjectSummaries(summaries, callback, sortType, files, params, listener);
                    } catch (Exception e) {
                        listener.onError(-1);
                    }
                }
            });
        }
    }

    private void calculateSizes(List<FileModel> entries, CalculateSizeCallback calculateSizeCallback) {
        List<FileModel> out = new ArrayList<>();

        scanFolders(out, entries, () -> {
            calculateSizeCallback.onLsResult(out);
        });
    }

    /**
     * Runs on the worker thread right after the new tree is in place.
     */
    @Override
    public void parseS3Finished(FileSortType sortType, List<FileModel> files, String params, OnLibTermiusSftpSessionActionListener listener) {
        // params is the directory to list; it becomes a key prefix with one trailing slash, e.g.
        // "/a/b" gives "a/b/", and the root gives "".
        String actualPath = params;
        while (actualPath.startsWith("/"))
            actualPath = actualPath.substring(1);

        if (!TextUtils.isEmpty(actualPath))
            actualPath = actualPath + "/";

        // If the prefix is absent, files is passed on unchanged and still reported as a successful
        // listing.
        S3ObjectNode targetNode = objectCache.getRoot().find(actualPath);
        if (targetNode != null) {
            List<S3ObjectNode> children = targetNode.getChildren();
            for (S3ObjectNode node : children) {
                StringBuilder entryBuilder = new StringBuilder();
                S3ObjectSummary summary = node.getSummary();
                // Same line layout as formatEntry.
                if (summary != null && !node.isDirectory()) {
                    entryBuilder.append(summary.getStorageClass().replace(" ", "_").toLowerCase());
                } else {
                    entryBuilder.append('-');
                }
                int childrenCount = node.getChildren().size();
                if (childrenCount == 0 && !node.isDirectory())
                    childrenCount = 1;
                entryBuilder.append(' ');
                entryBuilder.append(childrenCount);
                entryBuilder.append(' ');
                entryBuilder.append(' ');
                entryBuilder.append('-');
                entryBuilder.append(' ');
                entryBuilder.append(' ');
                entryBuilder.append('-');
                entryBuilder.append(' ');
                entryBuilder.append(' ');
                entryBuilder.append(' ');
                entryBuilder.append(node.getTotalSize());
                if (summary != null) {
                    entryBuilder.append(' ');
                    entryBuilder.append(' ');
                    entryBuilder.append(formatDate(summary.getLastModified()));
                } else {
                    Date lastModified = node.getLastModified();
                    if (lastModified == null) {
                        entryBuilder.append(' ');
                        entryBuilder.append(' ');
                        entryBuilder.append("? ? ?");
                    } else {
                        entryBuilder.append(' ');
                        entryBuilder.append(' ');
                        entryBuilder.append(formatDate(lastModified));
                    }
                }
                // The FileModel size is the object's own size, or 0 for nodes without a summary,
                // whereas the text line shows the node's total size.
                FileModel fileModel = new FileModel(
                        node.getName(),
                        entryBuilder.toString(),
                        node.getSummary() != null ? node.getSummary().getSize() : 0,
                        node.isDirectory(),
                        0
                );
                files.add(fileModel);
            }
        }
        // Entries are sorted before the listener sees them.
        FileUtils.sortEntries(files, currentPath, sortType);
        listener.onLsRequestFinished(files, "");
    }

    private void parseObjectSummaries(List<S3ObjectSummary> objectSummaries, S3ParseCallback callback,
                                      FileSortType sortType, List<FileModel> files,
                                      String params, OnLibTermiusSftpSessionActionListener listener) {
        S3ObjectTree tree = new S3ObjectTree();
        for (S3ObjectSummary summary : objectSummaries) {
            Logger.debug("---- ALLKEY: %s", summary.getKey());
            // A key of exactly "/" is left out of the tree.
            if (!TextUtils.equals("/", summary.getKey()))
                tree.add(summary.getKey(), summary);
        }
        // The finished tree replaces the cache in one assignment, so readers never see a
        // half-built tree.
        objectCache = tree;

        callback.parseS3Finished(sortType, files, params, listener);
    }

    private void reloadCache() {
        clearCache();
    }


    /**
     * Breadth-first expansion through the cached tree: every entry is appended to out, the
     * children of all folders at this level are gathered, and the method recurses on them until a
     * level has no folders. For [a, f.txt] with folder a holding x and y, out gets a, f.txt, then
     * a/x, a/y, then the contents of a/y.
     */
    private void scanFolders(List<FileModel> out, List<FileModel> entries, ScanFolderCallback scanFolderCallback) {
        List<FileModel> folders = new ArrayList<>();
        List<FileModel> listResults = new ArrayList<>();
        for (FileModel fileModel : entries) {
            if (fileModel.isDirectory()) {
                out.add(fileModel);
                folders.add(fileModel);
            } else {
                out.add(fileModel);
            }
        }

        // Number of folder listings to wait for before going one level deeper.
        final int limited = folders.size();
        if (limited == 0) {
            scanFolderCallback.scanFinished();
            return;
        }
        LsCallback lsCallback = new LsCallback() {
            // Counts both successful and failed listings, so a failed folder does not stop the
            // scan from reaching the next level.
            int finished = 0;

            @Override
            public void lsFinishedSuccess(List<FileModel> onLsResult) {
                listResults.addAll(onLsResult);
                finished++;
                if (finished == limited) {
                    scanFolders(out, listResults, scanFolderCallback);
                }
            }

            @Override
            public void lsFinishedError() {
                finished++;
                if (finished == limited) {
                    scanFolders(out, listResults, scanFolderCallback);
                }
            }
        };

        for (FileModel model : folders) {
            listEntries(model, lsCallback);
        }
    }
}
