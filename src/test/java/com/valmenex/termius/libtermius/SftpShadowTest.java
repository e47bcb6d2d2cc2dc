/*
 * Tests the SFTP channel against an in-process SSH server whose files live in a per-test temporary
 * folder. Setup connects with a password and a pinned host key, opens the channel and keeps it in
 * a field. Each test turns the channel's callbacks into CompletableFutures and checks the results
 * against the folder on disk. Teardown disposes the channel, then the client, then the server.
 */
package com.valmenex.termius.libtermius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmenex.host.LoopbackSshServer;
import com.valmenex.termius.libtermius.sftp.DirEntry;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.sftp.Sftp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SftpShadowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackSshServer server;
    private SshClient client;
    private Sftp sftp;

    @Before
    public void openSftp() throws Exception {
        server = new LoopbackSshServer("user", "secret", folder.getRoot().toPath());
        TestSshOptions options = new TestSshOptions(server.getPort());
        // Pins the server's own key under the bracketed [host]:port form, so the host key check
        // finds it.
        options.knownHosts = new String[]{"[127.0.0.1]:" + server.getPort() + " " + server.getHostKey()};
        options.password = "secret";
        client = new SshClient();
        client.connect(options);
        // Waits up to WAIT_SECONDS for the first event; anything but connect fails setup before
        // the channel is opened.
        assertEquals("connect", options.next());
        final CompletableFuture<Sftp> ready = new CompletableFuture<>();
        // A nonzero code completes the future with null, which leaves sftp null; close() checks
        // for that.
        client.sftp((code, handle) -> ready.complete(code == 0 ? handle : null));
        sftp = ready.get(TestSshOptions.WAIT_SECONDS, TimeUnit.SECONDS);
    }

    @After
    public void close() throws Exception {
        if (sftp != null) {
            sftp.dispose();
        }
        client.dispose();
        server.close();
    }

    /**
     * Bounds every wait so a callback that never fires fails the test instead of hanging it.
     */
    private static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(TestSshOptions.WAIT_SECONDS, TimeUnit.SECONDS);
    }

    @Test
    public void listsDirectory() throws Exception {
        // A three-byte file whose name holds a space, next to an empty folder.
        Files.write(folder.getRoot().toPath().resolve("a file"), new byte[3]);
        folder.newFolder("dir");
        final CompletableFuture<DirEntry[]> listed = new CompletableFuture<>();
        // Listing "/" must show the temporary folder's contents, since the asserted names are the
        // ones just made there.
        sftp.listDir("/", new IListDirCallback() {
            @Override
            public void onSuccess(DirEntry[] entries) {
                listed.complete(entries);
            }

            @Override
            public void onError(int code) {
                // Failing the future makes get rethrow the AssertionError inside an
                // ExecutionException, so the test fails with the error code in its message.
                listed.completeExceptionally(new AssertionError("error " + code));
            }
        });
        Set<String> names = new HashSet<>();
        for (DirEntry entry : get(listed)) {
            names.add(entry.getName());
            if (entry.getName().equals("dir")) {
                // The directory must report type 1 and an ls-style long name starting with d.
                assertEquals(1, entry.getFileAttributes().getType());
                assertTrue(entry.getLongName().startsWith("d"));
            } else if (entry.getName().equals("a file")) {
                assertEquals(3, entry.getFileAttributes().getSize());
            }
        }
        // containsAll rather than equality, so any extra entries are tolerated.
        assertTrue(names.toString(), names.containsAll(Arrays.asList(".", "dir", "a file")));
    }

    @Test
    public void uploadsAndDownloads() throws Exception {
        byte[] content = new byte[150000]; // three parts
        // A fixed seed gives the same 150000 bytes on every run.
        new Random(1).nextBytes(content);
        final Queue<FilePart> parts = new ConcurrentLinkedQueue<>();
        // The upload is fed as two parts, 100000 and 50000 bytes, the second created with the true
        // flag; pollPart returns null once the queue is empty.
        parts.add(new FilePart(Arrays.copyOfRange(content, 0, 100000), false));
        parts.add(new FilePart(Arrays.copyOfRange(content, 100000, content.length), true));
        final CompletableFuture<Boolean> written = new CompletableFuture<>();
        // 0644 is an octal file mode.
        IFileStreamController writer = sftp.getFileWriter("/up.bin", 0644, new IWriteFileCallback() {
            @Override
            public FilePart pollPart() {
                return parts.poll();
            }

            @Override
            public void onSuccess() {
                written.complete(true);
            }

            @Override
            public void onError(int code) {
                written.completeExceptionally(new AssertionError("error " + code));
            }

            @Override
            public void onClose() {
            }
        });
        writer.start();
        // The file is compared byte for byte with the source only after the success callback.
        assertTrue(get(written));
        writer.close();
        assertArrayEquals(content, Files.readAllBytes(folder.getRoot().toPath().resolve("up.bin")));

        final ByteArrayOutputStream read = new ByteArrayOutputStream();
        final CompletableFuture<Integer> lastPart = new CompletableFuture<>();
        // A one-element array lets the anonymous callback increment a counter it captures.
        final int[] count = new int[1];
        IFileStreamController reader = sftp.getFileReader("/up.bin", new IReadFileCallback() {
            @Override
            public void onFilePart(FilePart part) {
                read.write(part.getData(), 0, part.getData().length);
                count[0]++;
                if (part.isLastPart()) {
                    // The future holds how many parts arrived up to and including the one marked
                    // last.
                    lastPart.complete(count[0]);
                }
            }

            @Override
            public void onError(int code) {
                lastPart.completeExceptionally(new AssertionError("error " + code));
            }

            @Override
            public void onClose() {
            }
        });
        reader.start();
        // The same 150000 bytes must come back in exactly three parts, though they were written as
        // two, so the read side splits the file on its own.
        assertEquals(3, (int) get(lastPart));
        reader.close();
        assertArrayEquals(content, read.toByteArray());
    }
}
