/*
 * Receives network service discovery callbacks for a BonjourFragment and reflects them in its
 * pull-to-refresh spinner and its found-host list. Each callback that touches views posts its work
 * through the fragment's swipe refresh layout, so that work runs on the main thread. Discovery
 * started, stopped and service found are handled, while failures and lost services are ignored.
 */
package com.server.auditor.ssh.client.fragments.tags;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import com.server.auditor.ssh.client.fragments.discovery.model.DiscoveredHost;
import com.server.auditor.ssh.client.fragments.discovery.model.NsdServiceHost;

import java.util.ArrayList;
import java.util.List;

class BonjourDiscoveryListener implements NsdManager.DiscoveryListener {

    final BonjourFragment fragment;

    BonjourDiscoveryListener(BonjourFragment fragment) {
        this.fragment = fragment;
    }

    private void startRefreshing() {
        // Swipe is disabled while the spinner runs, so the user cannot start another refresh until
        // discovery stops.
        if (fragment.swipeRefresh != null && !fragment.swipeRefresh.isRefreshing()) {
            fragment.swipeRefresh.setEnabled(false);
            fragment.swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        if (fragment.swipeRefresh != null) {
            fragment.swipeRefresh.post(() -> startRefreshing());
        }
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        if (fragment.swipeRefresh != null) {
            fragment.swipeRefresh.post(() -> stopRefreshing(serviceType));
        }
    }

    private void addService(NsdServiceInfo info) {
        // Skips results that arrive after the fragment is detached.
        if (fragment.isAdded()) {
            NsdServiceHost host = new NsdServiceHost(info, 0);
            // A copy of the current items is extended and handed to both the adapter and the
            // fragment, which clears and refills its own list from it.
            List<DiscoveredHost> list = new ArrayList<>(fragment.items);
            list.add(host);
            fragment.foundAdapter.setItems(list);
            fragment.setItems(list);
        }
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        fragment.swipeRefresh.post(() -> addService(serviceInfo));
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
    }

    private void stopRefreshing(String serviceType) {
        if (fragment.swipeRefresh != null) {
            // The spinner stops and swipe is re-enabled only when serviceType is null or empty.
            if (TextUtils.isEmpty(serviceType)) {
                fragment.swipeRefresh.setRefreshing(false);
                fragment.swipeRefresh.setEnabled(true);
            }
        }
    }
}
