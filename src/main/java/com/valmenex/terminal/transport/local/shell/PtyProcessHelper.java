package com.valmenex.terminal.transport.local.shell;

import java.io.FileDescriptor;

/**
 * Java side of the app's native pseudo-terminal helper: it starts a process on a new pty and hands
 * back the pty's master descriptor. Like SshClient, this class does not load the native library.
 */
public final class PtyProcessHelper {

    private PtyProcessHelper() {
    }

    /**
     * Starts path with the non-empty args and the "NAME=value" entries of env on a new pty.
     * pidOut[0] receives the child's pid, or 0 on failure (then null is returned).
     */
    public static native FileDescriptor createSubprocess(String path, String[] args, String[] env, int[] pidOut);

    /**
     * Sets the pty's window size; the kernel signals SIGWINCH to the foreground process group.
     */
    public static native void setPtyWindowSize(FileDescriptor fd, int columns, int rows, int width, int height);

    /**
     * Sends SIGHUP to the child's process group.
     */
    public static native void hangupProcessGroup(int pid);

    public static native void close(FileDescriptor fd);

    /**
     * Blocks until the process ends and returns its exit code (-1 when unknown or interrupted).
     */
    public static native int waitFor(int pid);
}
