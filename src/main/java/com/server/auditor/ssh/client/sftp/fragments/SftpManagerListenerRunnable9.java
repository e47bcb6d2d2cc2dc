/*
 * Runnable that passes a stored SftpManagerListener and string to
 * SftpManagerListener._lambda$l38G2u35mhWfQqeYw2T5Jy1v7c8 when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SftpManagerListenerRunnable9 implements Runnable {
    private final SftpManagerListener listener;
    private final String text;

    public SftpManagerListenerRunnable9(SftpManagerListener sftpManagerListener, String str) {
        this.listener = sftpManagerListener;
        this.text = str;
    }

    @Override
    public final void run() {
        SftpManagerListener._lambda$l38G2u35mhWfQqeYw2T5Jy1v7c8(this.listener, this.text);
    }
}
