/*
 * Runnable that passes a stored SftpManagerListener and string to
 * SftpManagerListener._lambda$4PWV5_0bTEKBoLp9uz7yqvahL2Q when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SftpManagerListenerRunnable1 implements Runnable {
    private final SftpManagerListener listener;
    private final String text;

    public SftpManagerListenerRunnable1(SftpManagerListener sftpManagerListener, String str) {
        this.listener = sftpManagerListener;
        this.text = str;
    }

    @Override
    public final void run() {
        SftpManagerListener._lambda$4PWV5_0bTEKBoLp9uz7yqvahL2Q(this.listener, this.text);
    }
}
