/*
 * Runnable that passes a stored SftpManagerListener, string and raw List to a static
 * SftpManagerListener method when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import java.util.List;

public final class SftpManagerListenerRunnable7 implements Runnable {
    private final SftpManagerListener listener;
    private final String text;
    /**
     * Kept as the caller's reference, so the target sees the list's contents as they are when run
     * is called.
     */
    private final List items;

    public SftpManagerListenerRunnable7(SftpManagerListener sftpManagerListener, String str, List list) {
        this.listener = sftpManagerListener;
        this.text = str;
        this.items = list;
    }

    @Override
    public final void run() {
        SftpManagerListener._lambda$ZE_zHLOk5IEWeZD2mXxd_l2bqtg(this.listener, this.text, this.items);
    }
}
