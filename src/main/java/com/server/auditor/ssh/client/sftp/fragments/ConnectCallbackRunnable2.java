/*
 * Runnable that holds a ConnectCallback and an SftpFileSystemFragment and passes them to
 * ConnectCallback._lambda$LGjv8BZqKLYpyf0t_pOkXo7IhvU when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class ConnectCallbackRunnable2 implements Runnable {
    private final ConnectCallback callback;
    private final SftpFileSystemFragment fragment;

    public ConnectCallbackRunnable2(ConnectCallback connectCallback, SftpFileSystemFragment sftpFileSystemFragment) {
        this.callback = connectCallback;
        this.fragment = sftpFileSystemFragment;
    }

    @Override
    public final void run() {
        // The arguments go in callback-then-fragment order, both taken at construction time.
        ConnectCallback._lambda$LGjv8BZqKLYpyf0t_pOkXo7IhvU(this.callback, this.fragment);
    }
}
