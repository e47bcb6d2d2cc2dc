/*
 * Lists services found on the local network as a single-choice picker. Discovery runs only while
 * the fragment is resumed: onResume starts it with a new BonjourDiscoveryListener and onPause
 * stops it. A pull to refresh stops discovery, clears the list and starts it again. Results reach
 * the list through the listener, which updates both foundAdapter and items, and the listener's
 * start and stop callbacks drive the spinner and the swipe state.
 */
package com.server.auditor.ssh.client.fragments.tags;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.spinner.HostSpinnerAdapter;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.discovery.NsdDiscoveryManager;
import com.server.auditor.ssh.client.fragments.discovery.model.DiscoveredHost;

import java.util.ArrayList;

/**
 * NsdManager is available from API level 16.
 */
@TargetApi(16)
public class BonjourFragment extends SingleChoiceFragment<DiscoveredHost> {

    /**
     * Package-visible, like swipeRefresh, because BonjourDiscoveryListener updates it directly.
     */
    HostSpinnerAdapter foundAdapter;
    private NsdDiscoveryManager discoveryHelper;
    private NsdManager.DiscoveryListener discoveryListener;
    MultiSwipeRefreshLayout swipeRefresh;

    private void startDiscovery() {
        discoveryListener = createDiscoveryListener();
        discoveryHelper.startDiscovery(discoveryListener);
    }

    @NonNull
    private NsdManager.DiscoveryListener createDiscoveryListener() {
        return new BonjourDiscoveryListener(this);
    }

    private void stopDiscovery() {
        discoveryHelper.stopDiscovery();
        discoveryListener = null;
    }

    private void restartDiscovery() {
        stopDiscovery();
        // The list is cleared before restarting, so services from the last run do not stay listed.
        setItems(new ArrayList<DiscoveredHost>());
        startDiscovery();
    }

    @Override
    protected BaseAdapter createAdapter() {
        foundAdapter = new HostSpinnerAdapter(getContext());
        foundAdapter.setItems(items);
        return foundAdapter;
    }

    @Override
    public int getItemType() {
        return R.string.select_bonjour;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before the first onResume, because startDiscovery relies on it.
        discoveryHelper = new NsdDiscoveryManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        if (parentView != null) {
            swipeRefresh = (MultiSwipeRefreshLayout) parentView.findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setSwipeableChildren(R.id.listViewWithItems);
            swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                    R.color.refresh_progress_3);
            swipeRefresh.setSwipeableChildren(R.id.listViewWithItems);
            swipeRefresh.setOnRefreshListener(() -> restartDiscovery());
            // Swipe stays off until the listener reports that discovery stopped with an empty
            // service type.
            swipeRefresh.setEnabled(false);
        }

        return parentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopDiscovery();
    }

    @Override
    public void onResume() {
        super.onResume();
        startDiscovery();
    }
}
