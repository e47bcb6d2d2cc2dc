package com.valmenex.termius.libtermius;

/**
 * Java handle to an open shell channel, handed to SshClient.IShellOptions.onReady by the native
 * client. Both methods are called from the session's own thread and must not block on the
 * channel's reader.
 */
public final class RemoteTerminal {

    /**
     * Pointer to the native channel object.
     */
    private long mObj = 0;

    /**
     * Created by the native side once the shell has started.
     */
    public RemoteTerminal(long obj) {
        mObj = obj;
    }

    /**
     * Writes the bytes, in call order, to the stdin of the remote shell.
     */
    public native void sendData(byte[] bytes);

    /**
     * Sends a window-change request with the new terminal size in character cells.
     */
    public native void sendSize(int columns, int rows);
}
