package com.valmenex.terminal.transport.local.shell;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native pseudo-terminal helper: starts the process with ProcessBuilder and joins
 * its input and output to one end of a socket pair, whose other end is returned as the terminal
 * descriptor. There is no real pty, so window sizes and job control have no effect.
 */
public final class PtyProcessHelper {

    private static final Map<Integer, Process> PROCESSES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private PtyProcessHelper() {
    }

    /**
     * Starts path with the non-empty args and the "NAME=value" entries of env. pidOut[0] receives
     * the id used by waitFor and hangupProcessGroup, or 0 on failure (then null is returned).
     */
    public static FileDescriptor createSubprocess(String path, String[] args, String[] env, int[] pidOut) {
        pidOut[0] = 0;
        List<String> command = new ArrayList<>();
        command.add(path);
        if (args != null) {
            for (String arg : args) {
                if (arg != null && !arg.isEmpty()) {
                    command.add(arg);
                }
            }
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (env != null) {
            Map<String, String> environment = builder.environment();
            for (String entry : env) {
                int separator = entry != null ? entry.indexOf('=') : -1;
                if (separator > 0) {
                    environment.put(entry.substring(0, separator), entry.substring(separator + 1));
                }
            }
        }
        FileDescriptor terminalEnd = new FileDescriptor();
        FileDescriptor processEnd = new FileDescriptor();
        Process process;
        try {
            Os.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_STREAM, 0, terminalEnd, processEnd);
            process = builder.start();
        } catch (ErrnoException | IOException e) {
            close(terminalEnd);
            close(processEnd);
            return null;
        }
        pump(process.getInputStream(), new FileOutputStream(processEnd), process, processEnd);
        pump(new FileInputStream(processEnd), process.getOutputStream(), process, null);
        int id = NEXT_ID.getAndIncrement();
        PROCESSES.put(id, process);
        pidOut[0] = id;
        return terminalEnd;
    }

    private static void pump(final InputStream in, final OutputStream out, final Process process,
                             final FileDescriptor closeWhenDone) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException ignored) {
                    // the other side went away
                } finally {
                    if (closeWhenDone != null) {
                        close(closeWhenDone);
                    } else {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                            // already closed
                        }
                    }
                }
            }
        }, "pty-pump");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Without a real pty there is no window size to set.
     */
    public static void setPtyWindowSize(FileDescriptor fd, int columns, int rows, int width, int height) {
    }

    /**
     * Ends the process.
     */
    public static void hangupProcessGroup(int pid) {
        Process process = PROCESSES.get(pid);
        if (process != null) {
            process.destroy();
        }
    }

    public static void close(FileDescriptor fd) {
        if (fd == null || !fd.valid()) {
            return;
        }
        try {
            Os.close(fd);
        } catch (ErrnoException ignored) {
            // already closed
        }
    }

    /**
     * Blocks until the process ends and returns its exit code (-1 when unknown or interrupted).
     */
    public static int waitFor(int pid) {
        Process process = PROCESSES.get(pid);
        if (process == null) {
            return -1;
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            PROCESSES.remove(pid);
        }
    }
}
