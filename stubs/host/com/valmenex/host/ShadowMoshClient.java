// Stands in for the native mosh library behind MoshClient: Debian's mosh-client runs under a pseudo-terminal (util-linux script).
package com.valmenex.host;

import com.valmenex.terminal.transport.mosh.MoshClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(MoshClient.class)
public class ShadowMoshClient {

    @RealObject
    private MoshClient realClient;

    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private String host;
    private int port;
    private String key;
    private volatile int columns;
    private volatile int rows;
    private volatile Process process;
    private volatile File ttyName;
    private volatile boolean stopRequested;
    private volatile boolean disposed;

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("mosh")
    }

    @Implementation
    protected void init(String host, int port, String key, int columns, int rows) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.columns = columns;
        this.rows = rows;
    }

    @Implementation
    protected void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        try {
            ttyName = File.createTempFile("mosh-pty", ".name");
            // the tty name is written after the initial size, so a resize that waits for it comes later
            String shell = "stty cols " + columns + " rows " + rows + "; tty > " + ttyName.getAbsolutePath()
                    + "; exec mosh-client \"$MOSH_SHADOW_HOST\" \"$MOSH_SHADOW_PORT\"";
            ProcessBuilder builder = new ProcessBuilder("script", "-qfec", shell, "/dev/null").redirectErrorStream(true);
            Map<String, String> env = builder.environment();
            env.put("MOSH_KEY", key != null ? key : "");
            env.put("MOSH_SHADOW_HOST", numericAddress(host));
            env.put("MOSH_SHADOW_PORT", String.valueOf(port));
            env.put("LANG", "C.UTF-8");
            env.put("LC_ALL", "C.UTF-8");
            env.put("TERM", "xterm-256color");
            process = builder.start();
        } catch (IOException e) {
            // no mosh-client or script on this machine
            deleteTtyName();
            finish(true);
            return;
        }
        Thread reader = new Thread(this::read, "mosh-client-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** mosh-client takes only numeric addresses; the name is resolved here. */
    private static String numericAddress(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return host;
        }
    }

    /** Passes mosh-client's terminal output on until it ends, then reports the stop. */
    private void read() {
        Process p = process;
        byte[] buffer = new byte[8192];
        try {
            InputStream in = p.getInputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (n > 0 && !disposed) {
                    ReflectionHelpers.callInstanceMethod(realClient, "onReceived",
                            ReflectionHelpers.ClassParameter.from(byte[].class, Arrays.copyOf(buffer, n)));
                }
            }
        } catch (IOException ignored) {
            // the process has ended
        }
        int status;
        try {
            status = p.waitFor();
        } catch (InterruptedException e) {
            status = -1;
        }
        deleteTtyName();
        // a stop asked for by stop() or dispose() is not a broken session
        finish(status != 0 && !stopRequested);
    }

    private void finish(boolean broken) {
        if (stopped.compareAndSet(false, true) && !disposed) {
            ReflectionHelpers.callInstanceMethod(realClient, "onStop",
                    ReflectionHelpers.ClassParameter.from(boolean.class, broken));
        }
    }

    private void deleteTtyName() {
        File file = ttyName;
        if (file != null) {
            file.delete();
        }
    }

    /** Sets the pty's window size; the kernel then signals SIGWINCH to mosh-client. */
    @Implementation
    protected void resize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        Process p = process;
        File file = ttyName;
        if (p == null || file == null) {
            return;
        }
        try {
            String tty = "";
            for (int i = 0; i < 50 && !tty.startsWith("/dev/") && p.isAlive(); i++) {
                // mosh-client has just started and its shell not yet written the tty name
                Thread.sleep(i == 0 ? 0 : 100);
                tty = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
            }
            if (tty.startsWith("/dev/")) {
                new ProcessBuilder("stty", "-F", tty, "cols", String.valueOf(columns), "rows", String.valueOf(rows))
                        .start().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (IOException | InterruptedException ignored) {
            // mosh-client has ended
        }
    }

    @Implementation
    protected void send(byte[] buffer) {
        Process p = process;
        if (p == null || buffer == null || !p.isAlive()) {
            return;
        }
        try {
            OutputStream out = p.getOutputStream();
            out.write(buffer);
            out.flush();
        } catch (IOException ignored) {
            // mosh-client has ended; the reader reports the stop
        }
    }

    /** SIGTERM to script, which passes it on; mosh-client then closes the session and exits. */
    @Implementation
    protected void stop() {
        stopRequested = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    @Implementation
    protected void dispose() {
        disposed = true;
        stop();
    }
}
