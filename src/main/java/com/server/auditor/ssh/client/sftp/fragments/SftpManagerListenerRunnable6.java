/*
 * Runnable that passes a stored SftpManagerListener and string to
 * SftpManagerListener._lambda$XMdW5OxwHCciy2e_a_FLHXeNtmE when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SftpManagerListenerRunnable6 implements Runnable {
    private final SftpManagerListener listener;
    private final String text;

    public SftpManagerListenerRunnable6(SftpManagerListener sftpManagerListener, String str) {
        this.listener = sftpManagerListener;
        this.text = str;
    }

    @Override
    public final void run() {
        SftpManagerListener._lambda$XMdW5OxwHCciy2e_a_FLHXeNtmE(this.listener, this.text);
    }
}
