/*
 * Runnable that passes a stored SftpManagerListener and string to
 * SftpManagerListener._lambda$LAtXB3P5qO5faEwht7xT0m06ROw when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SftpManagerListenerRunnable5 implements Runnable {
    private final SftpManagerListener listener;
    private final String text;

    public SftpManagerListenerRunnable5(SftpManagerListener sftpManagerListener, String str) {
        this.listener = sftpManagerListener;
        this.text = str;
    }

    @Override
    public final void run() {
        SftpManagerListener._lambda$LAtXB3P5qO5faEwht7xT0m06ROw(this.listener, this.text);
    }
}
