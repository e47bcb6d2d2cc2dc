/*
 * Receives network service discovery callbacks for the suggestions screen and moves each one onto
 * the UI thread by posting it to one of the fragment's views. Every found service becomes a
 * local-hosts suggestion that is filtered by the current search and shown. When discovery stops,
 * the refresh spinner ends and the discovery action's title returns to its idle text.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestions;

import android.net.nsd.NsdServiceInfo;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.discovery.LoggingDiscoveryListener;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItemFactory;

class SuggestionsDiscoveryListener extends LoggingDiscoveryListener {
    final SuggestionsFragment fragment;

    SuggestionsDiscoveryListener(SuggestionsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onServiceFound(final NsdServiceInfo info) {
        // View.post runs the update on the UI thread, where the model and adapter may be touched.
        fragment.emptyTitle.post(new Runnable() {
            @Override
            public void run() {
                onServiceResolved(info);
            }
        });
    }

    private void onServiceResolved(NsdServiceInfo info) {
        addDiscoveredHost(info);
    }

    @Override
    public void onDiscoveryStopped(String service) {
        super.onDiscoveryStopped(service);

        fragment.swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                onDiscoveryFinished();
            }
        });
    }

    private void addDiscoveredHost(NsdServiceInfo serviceInfo) {
        fragment.suggestionsModel.addItem(SuggestionItemFactory.fromServiceInfo(serviceInfo, R.string.local_hosts));
        // Re-filter so the new host obeys whatever search is active.
        fragment.suggestionsModel.filter(fragment.searchQuery);
        fragment.adapter.notifyDataSetChanged();
    }

    private void onDiscoveryFinished() {
        fragment.swipeRefreshLayout.setRefreshing(false);

        // getString needs an attached fragment, so the title is only restored while an activity
        // exists; the spinner is stopped either way.
        if (fragment.getActivity() != null) {
            for (int i = 0; i < fragment.suggestionsModel.getItems().size(); i++) {
                SuggestionItem suggestionItem = (SuggestionItem) fragment.suggestionsModel.getItems().get(i);
                if (!suggestionItem.isHeader() && "Start Bonjour (DNS-SD) search".equals(suggestionItem.getTag())) {
                    suggestionItem.setTitle(fragment.getString(R.string.discover_local_hosts));
                    break;
                }
            }
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
