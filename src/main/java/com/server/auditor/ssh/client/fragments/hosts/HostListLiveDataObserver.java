/*
 * Raw-typed LiveData observer that forwards each change to the fragment's static sync-state
 * handler; a non-Boolean value makes the cast throw ClassCastException.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.arch.lifecycle.Observer;

public final class HostListLiveDataObserver implements Observer {
    private final BaseHostListFragment fragment;

    public HostListLiveDataObserver(BaseHostListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        BaseHostListFragment.onSyncStateChanged(fragment, (Boolean) value);
    }
}
