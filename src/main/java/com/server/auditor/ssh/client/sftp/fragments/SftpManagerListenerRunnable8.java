/*
 * Runnable that passes a stored SftpManagerListener and boolean flag to
 * SftpManagerListener._lambda$cKgI0KlUt1kCgjAnanFKh0exUK8 when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SftpManagerListenerRunnable8 implements Runnable {
    private final SftpManagerListener listener;
    private final boolean flag;

    public SftpManagerListenerRunnable8(SftpManagerListener sftpManagerListener, boolean z) {
        this.listener = sftpManagerListener;
        this.flag = z;
    }

    @Override
    public final void run() {
        SftpManagerListener._lambda$cKgI0KlUt1kCgjAnanFKh0exUK8(this.listener, this.flag);
    }
}
