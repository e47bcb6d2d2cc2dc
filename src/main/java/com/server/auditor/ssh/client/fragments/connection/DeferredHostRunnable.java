/*
 * Runnable that, when run, calls BaseHostFragment.runDeferred with the fragment captured at
 * construction.
 */
package com.server.auditor.ssh.client.fragments.connection;

public final class DeferredHostRunnable implements Runnable {

    private final BaseHostFragment fragment;

    public DeferredHostRunnable(BaseHostFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        BaseHostFragment.runDeferred(this.fragment);
    }
}
