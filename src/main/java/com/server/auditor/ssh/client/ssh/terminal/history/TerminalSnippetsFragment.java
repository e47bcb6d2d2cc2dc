/*
 * Lists the user's snippets in the terminal side panel, where a tap runs the snippet through the
 * execute listener instead of opening it for editing. Long presses, selection and headers are
 * turned off here. The list reloads whenever a SnippetCreatedEvent arrives, such as one posted
 * after history commands are saved as snippets. The loader subclass drops header and port-knock
 * entries from what the base loader builds.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.fragments.snippets.SnippetCreatedEvent;
import com.server.auditor.ssh.client.fragments.snippets.SnippetListAdapter;
import com.server.auditor.ssh.client.fragments.snippets.SnippetListFragment;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.ssh.terminal.panel.SnippetExecuteListener;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TerminalSnippetsFragment extends SnippetListFragment implements SidePanelPage {

    /**
     * May be null; clicks are then ignored.
     */
    SnippetExecuteListener listener;

    @Override
    public void onItemClick(int position, OnCheckListener checkListener) {
        if (listener != null) {
            listener.onExecute(getSnippetItem(position));
        }
    }

    public void setExecuteListener(SnippetExecuteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return false;
    }

    @Override
    public boolean onItemLongClick(int position, OnCheckListener checkListener) {
        // Returning false leaves long presses without selection behaviour in this panel.
        return false;
    }

    @Override
    public int getItemType() {
        return R.string.snippets_title;
    }

    /**
     * Nothing to clear, since items here are never selectable.
     */
    @Override
    public void clearSelection() {

    }

    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }

    @Override
    protected void resetSearch() {
        super.resetSearch();
    }

    /**
     * Loads the snippets again.
     */
    public void refresh() {
        refreshList();
    }

    @Override
    public void reloadIfNeeded() {
        // Uses the base class's skip-refresh flag as a pending-reload marker: when it is set, the
        // flag is cleared and the list reloads once.
        if (shouldSkipRefresh()) {
            setSkipRefresh(false);
            refreshList();
        }
    }

    @Override
    public Loader<List<SnippetListAdapter.ListEntry>> onCreateLoader(int id, Bundle args) {
        return new TerminalSnippetsLoader(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Dimensions are truncated to whole pixels, and the top value is used for the bottom
        // padding as well.
        int recyclerPadding = (int) (getResources().getDimension(R.dimen.recycler_padding_right_left));
        int recyclerTopPadding = (int) (getResources().getDimension(R.dimen.recycler_padding_top));
        recyclerView.setPadding(recyclerPadding, recyclerTopPadding, recyclerPadding, recyclerTopPadding);
        return view;
    }

    @Subscribe
    public void onSnippetCreated(SnippetCreatedEvent event) {
        // Keeps the panel in step with snippets saved elsewhere, such as from the command history.
        refreshList();
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    /**
     * Base snippet loader without headers or port-knock entries.
     */
    protected static class TerminalSnippetsLoader extends SnippetListLoader {

        TerminalSnippetsLoader(Context context) {
            super(context);
        }

        @Override
        protected List<SnippetListAdapter.ListEntry> loadPortKnockItems(){
            // The base step still runs, but its result is discarded so no port-knock entries reach
            // the list.
            super.loadPortKnockItems();
            return new ArrayList<>();
        }

        @Override
        protected boolean hasHeaders() {
            // The base method is called, but its answer is replaced with false, so the list never
            // gets headers.
            super.hasHeaders();
            return false;
        }

    }

}
