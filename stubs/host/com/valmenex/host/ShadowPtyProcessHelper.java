// Stands in for the native pty helper behind PtyProcessHelper: the process runs under a real pseudo-terminal (util-linux script), joined to the returned descriptor by a loopback socket pair.
package com.valmenex.host;

import com.valmenex.terminal.transport.local.shell.PtyProcessHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * createSubprocess runs the command inside util-linux script with only the environment the app
 * passes. It joins script's streams to the host end of a loopback TCP pair through
 * HostProcess.pump and returns the descriptor of the app's end, with the pid in pidOut[0], which
 * is left 0 on failure. BY_PID and BY_FD let later calls find that process. setPtyWindowSize works
 * only until close removes the descriptor, and hangupProcessGroup works only until waitFor removes
 * the pid and deletes the tty-name file.
 */
@Implements(PtyProcessHelper.class)
public class ShadowPtyProcessHelper {

    /** One started process: script, the file its shell writes the tty name to, and the app's end of the pair. */
    private static final class Pty {
        Process process;
        File ttyName;
        SocketChannel appEnd;
    }

    private static final Map<Integer, Pty> BY_PID = new ConcurrentHashMap<>();
    private static final Map<FileDescriptor, Pty> BY_FD = new ConcurrentHashMap<>();

    @Implementation
    protected static FileDescriptor createSubprocess(String path, String[] args, String[] env, int[] pidOut) {
        pidOut[0] = 0;
        StringBuilder command = new StringBuilder(quote(ShadowLocalShellTransport.onHost(path)));
        if (args != null) {
            for (String arg : args) {
                if (arg != null && !arg.isEmpty()) {
                    command.append(' ').append(quote(arg));
                }
            }
        }
        Pty pty = new Pty();
        Socket hostEnd;
        try {
            pty.ttyName = File.createTempFile("pty", ".name");
            String shell = "tty > " + pty.ttyName.getAbsolutePath() + "; exec " + command;
            ProcessBuilder builder = new ProcessBuilder("script", "-qfec", shell, "/dev/null").redirectErrorStream(true);
            // the process gets the environment the app hands it, and nothing of this JVM's, as with execve
            builder.environment().clear();
            if (env != null) {
                for (String entry : env) {
                    int separator = entry != null ? entry.indexOf('=') : -1;
                    if (separator > 0) {
                        builder.environment().put(entry.substring(0, separator), entry.substring(separator + 1));
                    }
                }
            }
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                pty.appEnd = SocketChannel.open(server.getLocalSocketAddress());
                pty.appEnd.setOption(StandardSocketOptions.TCP_NODELAY, true);
                hostEnd = server.accept();
                hostEnd.setTcpNoDelay(true);
            }
            pty.process = builder.start();
            HostProcess.pump(pty.process.getInputStream(), hostEnd.getOutputStream(), true);
            HostProcess.pump(hostEnd.getInputStream(), pty.process.getOutputStream(), true);
        } catch (IOException e) {
            return null;
        }
        FileDescriptor fd = ReflectionHelpers.getField(pty.appEnd, "fd");
        int pid = (int) pty.process.pid();
        BY_PID.put(pid, pty);
        BY_FD.put(fd, pty);
        pidOut[0] = pid;
        return fd;
    }

    private static String quote(String word) {
        return "'" + word.replace("'", "'\\''") + "'";
    }

    /** Sets the pty's window size once the shell has written its tty name; the kernel then signals SIGWINCH. */
    @Implementation
    protected static void setPtyWindowSize(FileDescriptor fd, int columns, int rows, int width, int height) {
        Pty pty = fd != null ? BY_FD.get(fd) : null;
        if (pty == null) {
            return;
        }
        try {
            String tty = "";
            for (int i = 0; i < 50 && !tty.startsWith("/dev/") && pty.process.isAlive(); i++) {
                Thread.sleep(i == 0 ? 0 : 100);
                tty = new String(Files.readAllBytes(pty.ttyName.toPath()), StandardCharsets.UTF_8).trim();
            }
            if (tty.startsWith("/dev/")) {
                new ProcessBuilder("stty", "-F", tty, "cols", String.valueOf(columns), "rows", String.valueOf(rows))
                        .start().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (IOException | InterruptedException ignored) {
            // the process has ended
        }
    }

    /** SIGTERM to script, which hangs up the pty of the process it runs. */
    @Implementation
    protected static void hangupProcessGroup(int pid) {
        Pty pty = BY_PID.get(pid);
        if (pty != null) {
            pty.process.destroy();
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) {
        Pty pty = fd != null ? BY_FD.remove(fd) : null;
        if (pty != null) {
            try {
                pty.appEnd.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Implementation
    protected static int waitFor(int pid) {
        Pty pty = BY_PID.get(pid);
        if (pty == null) {
            return -1;
        }
        try {
            return pty.process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            BY_PID.remove(pid);
            pty.ttyName.delete();
        }
    }
}
