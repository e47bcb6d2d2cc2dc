/*
 * Dialog button listener that passes a stored SftpFragment, the dialog and the pressed button's
 * index to a static SftpFragment method.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

public final class SftpFragmentClickListener implements DialogInterface.OnClickListener {
    private final SftpFragment fragment;

    public SftpFragmentClickListener(SftpFragment sftpFragment) {
        this.fragment = sftpFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SftpFragment._lambda$C4ELNlvAIdbqDgm8l46hJXOtP8s(this.fragment, dialogInterface, i);
    }
}
