/*
 * Runnable that, when run, calls BaseHostFragment.runDelayed with the fragment captured at
 * construction.
 */
package com.server.auditor.ssh.client.fragments.connection;

public final class DelayedHostRunnable implements Runnable {

    private final BaseHostFragment fragment;

    public DelayedHostRunnable(BaseHostFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        BaseHostFragment.runDelayed(this.fragment);
    }
}
