/*
 * Runnable that passes a stored SftpManagerListener, a message string, a click listener and a
 * second string to a static SftpManagerListener method when run.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.view.View;

public final class SftpManagerListenerRunnable3 implements Runnable {
    private final SftpManagerListener listener;
    private final String text;
    private final View.OnClickListener clickListener;
    private final String actionText;

    public SftpManagerListenerRunnable3(SftpManagerListener sftpManagerListener, String str, View.OnClickListener onClickListener, String str2) {
        this.listener = sftpManagerListener;
        this.text = str;
        this.clickListener = onClickListener;
        this.actionText = str2;
    }

    @Override
    public final void run() {
        // Argument order matters here: text, then the click listener, then actionText, all taken
        // at construction.
        SftpManagerListener._lambda$F96Uq1d3jeIOV3ZeXCkuUgZddFc(this.listener, this.text, this.clickListener, this.actionText);
    }
}
