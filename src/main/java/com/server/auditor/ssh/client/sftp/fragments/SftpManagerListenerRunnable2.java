/*
 * Runnable that passes a stored SftpManagerListener and string to
 * SftpManagerListener._lambda$Afnjlb7pga8DMDtqpIGivMcYjbQ when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SftpManagerListenerRunnable2 implements Runnable {
    private final SftpManagerListener listener;
    private final String text;

    public SftpManagerListenerRunnable2(SftpManagerListener sftpManagerListener, String str) {
        this.listener = sftpManagerListener;
        this.text = str;
    }

    @Override
    public final void run() {
        SftpManagerListener._lambda$Afnjlb7pga8DMDtqpIGivMcYjbQ(this.listener, this.text);
    }
}
