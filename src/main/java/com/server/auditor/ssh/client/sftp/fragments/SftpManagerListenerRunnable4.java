/*
 * Runnable that passes a stored SftpManagerListener and string to
 * SftpManagerListener._lambda$Ir764GDRmJQdaBQGdw_EYm6f3QI when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SftpManagerListenerRunnable4 implements Runnable {
    private final SftpManagerListener listener;
    private final String text;

    public SftpManagerListenerRunnable4(SftpManagerListener sftpManagerListener, String str) {
        this.listener = sftpManagerListener;
        this.text = str;
    }

    @Override
    public final void run() {
        SftpManagerListener._lambda$Ir764GDRmJQdaBQGdw_EYm6f3QI(this.listener, this.text);
    }
}
