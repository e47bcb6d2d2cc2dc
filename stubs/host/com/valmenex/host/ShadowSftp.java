// Stands in for the native SFTP channel behind Sftp: an Apache MINA SSHD SftpClient, driven by one worker thread.
package com.valmenex.host;

import com.valmenex.termius.libtermius.sftp.DirEntry;
import com.valmenex.termius.libtermius.sftp.FileAttributes;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IGeneralCallback;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IReadLinkCallback;
import com.valmenex.termius.libtermius.sftp.IStatCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.sftp.Sftp;

import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

/**
 * Robolectric sends Sftp's calls here, and attach must supply the MINA SftpClient first, since it
 * also creates the single worker thread that every request runs on. Operations and their callbacks
 * therefore happen one at a time, in call order. File transfers are Stream objects that queue
 * themselves again only while start() has them running and they are neither finished nor closed. A
 * reader's transfer ends with the first part shorter than 64 KiB, which is empty when the file
 * size is an exact multiple of 65536, and a writer's ends with a part marked last. Closing or
 * disposing a stream closes its handle on the worker, but only close reports onClose. dispose of
 * the whole object stops the worker with shutdownNow and closes the client, after which queued and
 * new requests get no answer.
 */
@Implements(Sftp.class)
public class ShadowSftp {

    private static final int PART_SIZE = 65536;

    private SftpClient client;
    private ExecutorService worker;
    private volatile boolean disposed;

    void attach(SftpClient sftpClient) {
        client = sftpClient;
        worker = Executors.newSingleThreadExecutor(ShadowSshClient.daemonThreads("sftp"));
    }

    private interface Request {
        void run() throws IOException;
    }

    /** Queues a request behind the earlier ones; a failure goes to onError with its SFTP status. */
    private void submit(final Request request, final IntConsumer onError) {
        if (disposed) {
            return;
        }
        try {
            worker.execute(() -> {
                if (disposed) {
                    return;
                }
                try {
                    request.run();
                } catch (IOException e) {
                    onError.accept(e instanceof SftpException ? ((SftpException) e).getStatus() : SftpConstants.SSH_FX_FAILURE);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // disposed meanwhile: pending requests get no answer
        }
    }

    /** Undoes SftpSessionTransport's escaping of '\', '?' and '*'. */
    private static String unescape(String path) {
        StringBuilder b = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\' && i + 1 < path.length()) {
                c = path.charAt(++i);
            }
            b.append(c);
        }
        return b.toString();
    }

    private static FileAttributes attributes(SftpClient.Attributes a) {
        int type = a.isDirectory() ? 1 : a.isSymbolicLink() ? 5 : 0;
        return new FileAttributes(a.getSize(), type, a.getPermissions());
    }

    @Implementation
    protected void listDir(String path, IListDirCallback callback) {
        submit(() -> {
            List<DirEntry> entries = new ArrayList<>();
            for (SftpClient.DirEntry e : client.readDir(unescape(path))) {
                entries.add(new DirEntry(e.getFilename(), e.getLongFilename(), attributes(e.getAttributes())));
            }
            callback.onSuccess(entries.toArray(new DirEntry[0]));
        }, callback::onError);
    }

    @Implementation
    protected void realPath(String path, IReadLinkCallback callback) {
        submit(() -> {
            String p = unescape(path);
            callback.onSuccess(client.canonicalPath(p.isEmpty() ? "." : p));
        }, callback::onError);
    }

    @Implementation
    protected void stat(String path, IStatCallback callback) {
        submit(() -> callback.onSuccess(attributes(client.stat(path))), callback::onError);
    }

    @Implementation
    protected void makeDir(String path, int mode, IGeneralCallback callback) {
        submit(() -> {
            client.mkdir(path);
            client.setStat(path, new SftpClient.Attributes().perms(mode));
            callback.onSuccess();
        }, callback::onError);
    }

    @Implementation
    protected void chmod(String path, int mode, IGeneralCallback callback) {
        submit(() -> {
            client.setStat(path, new SftpClient.Attributes().perms(mode));
            callback.onSuccess();
        }, callback::onError);
    }

    @Implementation
    protected void rename(String oldPath, String newPath, IGeneralCallback callback) {
        submit(() -> {
            client.rename(oldPath, newPath);
            callback.onSuccess();
        }, callback::onError);
    }

    @Implementation
    protected void removeFile(String path, IGeneralCallback callback) {
        submit(() -> {
            client.remove(path);
            callback.onSuccess();
        }, callback::onError);
    }

    @Implementation
    protected void removeDir(String path, IGeneralCallback callback) {
        submit(() -> {
            client.rmdir(path);
            callback.onSuccess();
        }, callback::onError);
    }

    @Implementation
    protected IFileStreamController getFileReader(String path, IReadFileCallback callback) {
        return new Stream(path) {
            @Override
            boolean step() throws IOException {
                if (handle == null) {
                    handle = client.open(path, SftpClient.OpenMode.Read);
                }
                byte[] buffer = new byte[PART_SIZE];
                int length = 0;
                int read;
                while (length < PART_SIZE && (read = client.read(handle, offset + length, buffer, length, PART_SIZE - length)) > 0) {
                    length += read;
                }
                offset += length;
                finished = length < PART_SIZE;
                callback.onFilePart(new FilePart(finished ? Arrays.copyOf(buffer, length) : buffer, finished));
                return true;
            }

            @Override
            void onError(int code) {
                callback.onError(code);
            }

            @Override
            void onClose() {
                callback.onClose();
            }
        };
    }

    @Implementation
    protected IFileStreamController getFileWriter(String path, int mode, IWriteFileCallback callback) {
        return new Stream(path) {
            @Override
            boolean step() throws IOException {
                if (handle == null) {
                    handle = client.open(path, SftpClient.OpenMode.Write, SftpClient.OpenMode.Create, SftpClient.OpenMode.Truncate);
                    client.setStat(handle, new SftpClient.Attributes().perms(mode));
                }
                FilePart part = callback.pollPart();
                if (part == null) {
                    return false; // nothing queued: wait for the next start()
                }
                client.write(handle, offset, part.getData(), 0, part.getData().length);
                offset += part.getData().length;
                if (part.isLastPart()) {
                    finished = true;
                    callback.onSuccess();
                }
                return true;
            }

            @Override
            void onError(int code) {
                callback.onError(code);
            }

            @Override
            void onClose() {
                callback.onClose();
            }
        };
    }

    /**
     * A file reader or writer: each step moves one part and runs as its own request, so other
     * requests are not held up by a long transfer.
     */
    private abstract class Stream implements IFileStreamController {
        final String path;
        SftpClient.CloseableHandle handle;
        long offset;
        volatile boolean running;
        volatile boolean finished;
        private volatile boolean closed;
        private final AtomicBoolean scheduled = new AtomicBoolean();

        Stream(String path) {
            this.path = path;
        }

        /** Moves one part; false when there is nothing to move until the next start(). */
        abstract boolean step() throws IOException;

        abstract void onError(int code);

        abstract void onClose();

        private void schedule() {
            if (scheduled.compareAndSet(false, true)) {
                submit(() -> {
                    scheduled.set(false);
                    if (!running || finished || closed) {
                        return;
                    }
                    if (step() && running && !finished && !closed) {
                        schedule();
                    }
                }, code -> {
                    finished = true;
                    onError(code);
                });
            }
        }

        @Override
        public void start() {
            running = true;
            schedule();
        }

        @Override
        public void suspend() {
            running = false;
        }

        @Override
        public void close() {
            end(true);
        }

        @Override
        public void dispose() {
            end(false);
        }

        private void end(final boolean report) {
            if (closed) {
                return;
            }
            closed = true;
            running = false;
            submit(() -> {
                if (handle != null) {
                    handle.close();
                }
                if (report) {
                    onClose();
                }
            }, code -> {
                if (report) {
                    onClose();
                }
            });
        }
    }

    @Implementation
    protected void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        if (worker != null) {
            worker.shutdownNow();
        }
        if (client != null) {
            try {
                client.close();
            } catch (IOException ignored) {
                // the channel is already gone
            }
        }
    }
}
