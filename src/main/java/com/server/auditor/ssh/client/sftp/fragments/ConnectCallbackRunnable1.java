/*
 * Runnable that holds a ConnectCallback and an SftpFileSystemFragment and passes them to
 * ConnectCallback._lambda$D3E_iSFKyUi5HAdM7wyqU_k6YBM when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class ConnectCallbackRunnable1 implements Runnable {
    private final ConnectCallback callback;
    private final SftpFileSystemFragment fragment;

    public ConnectCallbackRunnable1(ConnectCallback connectCallback, SftpFileSystemFragment sftpFileSystemFragment) {
        this.callback = connectCallback;
        this.fragment = sftpFileSystemFragment;
    }

    @Override
    public final void run() {
        // Uses the references fixed at construction, even if run is called much later.
        ConnectCallback._lambda$D3E_iSFKyUi5HAdM7wyqU_k6YBM(this.callback, this.fragment);
    }
}
