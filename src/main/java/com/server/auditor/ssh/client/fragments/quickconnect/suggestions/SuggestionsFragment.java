/*
 * Shows quick-connect suggestions in a grid and starts local network discovery for extra hosts. A
 * loader supplies tabs and local hosts. Each result rebuilds the model, and adds a discovery
 * action when discovery is enabled and the platform is Jelly Bean or newer. When the model already
 * had items, it also restarts NSD discovery with a listener that adds found hosts. Clicks go to a
 * registered listener, except the discovery action, which starts a load, and local-type
 * connections, which first need storage permission. The loading flag decides whether resume or
 * page-show triggers a new load.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestions;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hosts.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.adapter.SuggestionsAdapter;
import com.server.auditor.ssh.client.fragments.discovery.NsdDiscoveryManager;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItemFactory;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.navigation.PermissionsViewModel;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SuggestionsFragment extends Fragment implements LoaderManager.LoaderCallbacks, SidePanelPage {

    private View emptyView;
    TextView emptyTitle;
    SuggestionsAdapter adapter;
    @Nullable private NsdDiscoveryManager localDiscovery;
    /**
     * Current filter text; the discovery listener reapplies it to newly found hosts.
     */
    String searchQuery = "";
    private PermissionsViewModel permissionsViewModel;
    /**
     * Null until setInitialFlag is called; only a set value overrides the model's expanded state.
     */
    private Boolean initialFlag;
    MultiSwipeRefreshLayout swipeRefreshLayout;
    private SuggestionListener listener;
    private RecyclerView recyclerView;
    /**
     * Shared with the adapter and the discovery listener, which posts its changes to the UI
     * thread.
     */
    SuggestionsModel suggestionsModel = new SuggestionsModel();
    private HostGridController hostGridController = new HostGridController();
    private boolean loading = false;

    private void initRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.suggestion_recycler_view);
        recyclerView.setAdapter(adapter);
        int horizontalGridSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalGridSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(horizontalGridSpace, verticalGridSpace));

        rootView.findViewById(R.id.grid_empty_hint).setVisibility(View.GONE);
        rootView.findViewById(R.id.grid_empty_image).setVisibility(View.GONE);
        emptyView = rootView.findViewById(R.id.grid_empty_view);
        emptyTitle = (TextView) rootView.findViewById(R.id.grid_empty_title);
    }

    private void addLocalDiscoveryItem(Collection<SuggestionItem> items) {
        // NSD is only available from Jelly Bean (API 16), so the action and the manager are
        // created only when the setting and the platform both allow it.
        if (AppSettings.getInstance().isLocalDiscoveryEnabled() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
            SuggestionItem localHosts = SuggestionItemFactory.createAction(
                    getString(R.string.discover_local_hosts),
                    R.drawable.ic_circled_wifi_tethering,
                    R.string.utilities,
                    "Start Bonjour (DNS-SD) search"
            );
            items.add(localHosts);
            // Each load replaces the manager, so the old one is stopped first rather than left
            // running.
            if (localDiscovery != null) {
                localDiscovery.stopDiscovery();
            }
            localDiscovery = new NsdDiscoveryManager(getActivity());
        }
    }

    private void updateSuggestions(List<SuggestionItem> tabs, List<SuggestionItem> localHosts) {
        // Copies, so appending the discovery action does not change the lists held in the loader's
        // result.
        List<SuggestionItem> safeListOfTabs = new ArrayList<>();
        safeListOfTabs.addAll(tabs);
        List<SuggestionItem> safeLocalHostsList = new ArrayList<>();
        safeLocalHostsList.addAll(localHosts);
        addLocalDiscoveryItem(safeLocalHostsList);
        suggestionsModel.setItems(safeListOfTabs, safeLocalHostsList);
        adapter.notifyDataSetChanged();
    }

    private boolean handleLocalDiscoveryClick(SuggestionItem item) {
        // This tag string is also matched in reloadSuggestions and the discovery listener; all
        // three must stay identical to find the action.
        if ("Start Bonjour (DNS-SD) search".equals(item.getTag())) {
            // A second tap while the spinner runs only shows a toast, so overlapping loads are not
            // started.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
                startDiscovery();
            } else {
                Toast.makeText(getActivity(), R.string.discovering_in_process_toast, Toast.LENGTH_SHORT).show();
            }
            // false tells the caller the click was consumed here and must not reach the listener.
            return false;
        }
        return true;
    }

    private void initSwipeRefresh(View rootView) {
        swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_list_view);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3
        );
        swipeRefreshLayout.setEnabled(AppSettings.getInstance().isLocalDiscoveryEnabled() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN));
        swipeRefreshLayout.setEnabled(false);
    }

    private void startDiscovery() {
        // initLoader reuses a loader already registered under this id instead of creating a new
        // one; its result arrives in onLoadFinished.
        getLoaderManager().initLoader(33, null, this);
    }

    private void setupAdapter() {
        adapter = new SuggestionsAdapter(suggestionsModel, createItemListener());

        if (null != initialFlag) {
            suggestionsModel.setExpanded(initialFlag);
        }
    }

    private void requestPermission() {
        PermissionUtils.requestStoragePermission(this, 10);
    }

    @NonNull
    private SuggestionsAdapter.ItemListener createItemListener() {
        return new SuggestionsAdapter.ItemListener() {
            @Override
            public void onItemClick(SuggestionItem item) {
                // handleLocalDiscoveryClick runs only when a listener is set and returns false for
                // the discovery action, so that action never reaches the listener.
                if (listener != null && handleLocalDiscoveryClick(item)) {
                    if (item.getConnection() != null) {
                        // Local-type connections need storage permission before the listener gets
                        // them; other items go straight through.
                        if (item.getConnection().getHostType() == HostType.local) {
                            if (PermissionUtils.hasStoragePermission(getActivity())) {
                                listener.onSuggestionClick(item);
                            } else {
                                // Remember the item until the permission request returns
                                permissionsViewModel.setPendingItem(item);
                                requestPermission();
                            }
                            return;
                        }
                    }
                    listener.onSuggestionClick(item);
                }
            }

            @Override
            public boolean onItemLongClick(SuggestionItem item) {
                if (listener != null) {
                    // Items in the utilities group, such as the discovery action, get no
                    // long-click callback but the press is still reported as handled.
                    if (item.getGroupResId() != R.string.utilities) {
                        listener.onSuggestionLongClick(item);
                    }
                    return true;
                }
                return false;
            }
        };
    }

    private void reloadSuggestions() {
        // localDiscovery is set by addLocalDiscoveryItem, so this does nothing when discovery is
        // off or the platform is older than Jelly Bean.
        if (localDiscovery != null) {
            // Show the discovery item as in progress, then restart NSD discovery
            for (int i = 0; i < suggestionsModel.getItems().size(); i++) {
                SuggestionItem suggestionItem = (SuggestionItem) suggestionsModel.getItems().get(i);
                if (!suggestionItem.isHeader() && "Start Bonjour (DNS-SD) search".equals(suggestionItem.getTag())) {
                    suggestionItem.setTitle(getString(R.string.discovering_local_hosts));
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

            // Stops any running discovery before starting one with a new listener.
            localDiscovery.stopDiscovery();
            localDiscovery.startDiscovery(new SuggestionsDiscoveryListener(this));
        }
    }

    public void onSuggestionsLoaded(Loader<SuggestionsLoader.LoadResult> loader, SuggestionsLoader.LoadResult data) {
        emptyView.setVisibility(View.GONE);
        if (getActivity() != null && getActivity().findViewById(R.id.quick_connect_initial_progress_view) != null) {
            getActivity().findViewById(R.id.quick_connect_initial_progress_view).setVisibility(View.GONE);
        }

        // Count taken before the update: discovery restarts only when the model already held
        // items, so on a first load with size 0 the method just redraws.
        int size = suggestionsModel.getCount();
        updateSuggestions(data.getTabs(), data.getLocalHosts());
        if (AppSettings.getInstance().isLocalDiscoveryEnabled() && size > 0) {
            reloadSuggestions();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setSuggestionListener(SuggestionListener listener) {
        this.listener = listener;
    }

    public void filterSuggestions(String query) {
        // Queries arriving while the fragment is not visible are dropped and searchQuery keeps its
        // old value.
        if(isVisible()) {
            // A non-empty query switches the empty text to the search message and expands the
            // model; clearing the query leaves both as they were.
            if (!TextUtils.isEmpty(query)) {
                emptyTitle.setText(R.string.empty_text_search);
                suggestionsModel.setExpanded(true);
            }
            searchQuery = query;
            suggestionsModel.filter(searchQuery);
            adapter.notifyDataSetChanged();

            // The empty view is shown only when the filter leaves zero items.
            if (suggestionsModel.getItems().size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public Loader<SuggestionsLoader.LoadResult> onCreateLoader(int loaderId, Bundle args) {
        return new SuggestionsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onSuggestionsLoaded(loader, (SuggestionsLoader.LoadResult) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Scoped to the activity, so the pending permission item is kept in the activity's view
        // model rather than in this fragment.
        permissionsViewModel = ViewModelProviders.of(getActivity()).get(PermissionsViewModel.class);
        View rootView = inflater.inflate(R.layout.suggestions_layout, container, false);
        // The adapter must exist before initRecyclerView attaches it, and the recycler view before
        // hostGridController.attach.
        setupAdapter();
        initSwipeRefresh(rootView);
        initRecyclerView(rootView);

        hostGridController.attach(getActivity(), recyclerView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        hostGridController.reset();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and discovery so neither keeps running while paused; onResume starts a
        // new load.
        swipeRefreshLayout.setRefreshing(false);
        if (localDiscovery != null) {
            localDiscovery.stopDiscovery();
        }
    }

    protected void reset() {
        // Clears the loading flag after starting the load, so onResume will start loads while
        // onPageShown will not until setLoading(true) is called.
        startDiscovery();
        setLoading(false);
    }

    public void setInitialFlag(boolean flag) {
        this.initialFlag = flag;
    }

    /**
     * Loads the suggestions again.
     */
    public void onRefresh() {
        reset();
    }

    /**
     * Suggestions hold nothing to save.
     */
    public void onSave() {
    }

    @Override
    public int getItemType() {
        return R.string.quick_connect_title;
    }

    @Override
    public boolean canScroll(int direction) {
        return false;
    }

    @Override
    public int getPageType() {
        return 0;
    }

    @Override
    public void onPageHidden() {

    }

    @Override
    public void onPageShown() {
        // Reloads only when the flag is set, the opposite of onResume.
        if (isLoading()) {
            reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the loading text in the empty view until a loaded result hides the empty view.
        emptyTitle.setText(R.string.progressdialog_loading);
        if (!isLoading()) {
            reset();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SuggestionItem item = permissionsViewModel.getPendingItem();
        // The pending item is replayed only if storage permission is now held, and it is cleared
        // in every case so it is not replayed later.
        if (null != item && PermissionUtils.hasStoragePermission(getActivity())) {
            listener.onSuggestionClick(item);
        }
        permissionsViewModel.clearPendingItem();
    }

    /**
     * Implemented by the host; clicks arrive here only after the fragment's own handling.
     */
    public interface SuggestionListener {
        void onSuggestionClick(@NonNull SuggestionItem suggestionItem);
        void onSuggestionLongClick(@NonNull SuggestionItem item);
    }
}
