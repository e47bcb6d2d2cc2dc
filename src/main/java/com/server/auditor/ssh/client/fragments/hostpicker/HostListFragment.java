/*
 * Host list for picking a single host. Tapping a group row descends into that group, and tapping a
 * host row merges its group SSH config and hands it to the chosen-host listener. Long press,
 * action mode and action items all return false, so there is no multi-select, and refreshViews
 * disables the view controller. The listener comes from newInstance or setListener and must be set
 * before a host row is tapped.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.fragments.hosts.HostsAdapter;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

public class HostListFragment extends BaseHostListFragment {

    private OnHostChosenListener listener;

    public interface OnHostChosenListener {
        void onHostChosen(Host h);
    }

    public interface HostBucketListener {
        void onBucketSelected(HostBucketWrapper bucket);
    }

    public static HostListFragment newInstance(OnHostChosenListener listener) {
        HostListFragment instance = new HostListFragment();
        instance.listener = listener;
        return instance;
    }

    @Override
    public boolean onItemLongClick(int pos, OnCheckListener listener) {
        return false;
    }

    @Override
    public void onItemClick(int pos, OnCheckListener listener) {
        HostsAdapter.HostsListItem item = items.get(pos);
        // view type 1 is a group, 0 is a host
        if (item.getViewType() == 1) {
            // A group row with no group object resets to the top level, since setCurrentGroup
            // receives null.
            setCurrentGroup(item.group != null ? Long.valueOf(item.group.getIdInDatabase()) : null);
        } else if (item.getViewType() == 0) {
            // Clears any pending selection before reporting. A host row whose host is null still
            // reaches the listener; only the merge is skipped.
            pendingSelection = null;

            if(item.host != null) {
                // Applies the group SSH config merge to the host, so the listener receives the
                // merged host.
                HostUtils.mergeGroupSshConfig(item.host);
            }

            this.listener.onHostChosen(item.host);
        }
    }
    /**
     * Reports a host to the listener without any list interaction, as HostPicker.setSelectedHost
     * uses it.
     */
    public void notifyHostChosen(Host h) {
        listener.onHostChosen(h);
    }

    public void setListener(OnHostChosenListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onSelectionReset() {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public int getTitleRes() {
        return R.string.choose_host;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        if(getViewController() != null) {
            getViewController().setEnabled(false);
        }
    }
}
