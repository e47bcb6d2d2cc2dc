/*
 * Builds the suggestion lists on a worker thread in loadInBackground and caches the last
 * LoadResult. Because of the cache, a restarted loader delivers the result again without
 * reloading. onStartLoading delivers the cache and loads only when there is none or the content
 * changed. deliverResult keeps the newest result but passes it on only while the loader is
 * started, and onReset drops the cache.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestions;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItemFactory;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the suggestions off the main thread: the open terminal sessions and the saved hosts.
 */
public class SuggestionsLoader extends AsyncTaskLoader<SuggestionsLoader.LoadResult> {

    /**
     * The last delivered result; null before the first load and after a reset.
     */
    private LoadResult result;

    public SuggestionsLoader(Context context) {
        super(context);
    }

    @Override
    public LoadResult loadInBackground() {
        List<SuggestionItem> tabs = new ArrayList<>();
        List<ActiveConnection> sessions = SessionManager.getInstance().getActiveTerminalConnection();
        // A null list from the session manager is treated as no open sessions.
        if (sessions != null) {
            for (ActiveConnection session : sessions) {
                // Open sessions are tagged with the active connections group and saved hosts with
                // the all hosts group; SuggestionsModel groups entries by these resources.
                tabs.add(SuggestionItemFactory.fromConnection(session, R.string.active_connections_fragment));
            }
        }
        List<SuggestionItem> localHosts = new ArrayList<>();
        for (Host host : AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            localHosts.add(SuggestionItemFactory.fromConnection(host, R.string.all_hosts));
        }
        return new LoadResult(tabs, localHosts);
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // takeContentChanged also clears the flag, so a content change reported while the loader
        // is stopped causes exactly one reload on the next start.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(LoadResult data) {
        // Results that arrive after a reset are neither cached nor delivered.
        if (isReset()) {
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a load in flight but keeps the cache, so the next start delivers it
        // again.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        result = null;
    }

    /**
     * Suggestions of open sessions (tabs) and of saved hosts.
     */
    public static class LoadResult {
        private final List<SuggestionItem> tabs;
        private final List<SuggestionItem> localHosts;

        LoadResult(List<SuggestionItem> tabs, List<SuggestionItem> localHosts) {
            this.tabs = tabs;
            this.localHosts = localHosts;
        }

        public List<SuggestionItem> getTabs() {
            return tabs;
        }

        public List<SuggestionItem> getLocalHosts() {
            return localHosts;
        }
    }
}
