/*
 * Runnable that, when run, passes its stored SftpFragment to a static SftpFragment method; any
 * code that takes a Runnable can schedule it.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SftpFragmentRunnable implements Runnable {
    private final SftpFragment fragment;

    public SftpFragmentRunnable(SftpFragment sftpFragment) {
        this.fragment = sftpFragment;
    }

    @Override
    public final void run() {
        SftpFragment._lambda$IVB0hJ3MHWcdSWagzXQNOrbq20Q(this.fragment);
    }
}
